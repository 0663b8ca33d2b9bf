package ru.zenrenix.www.fcm.service

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.zenrenix.www.utils.MyActivityLifecycleCallbacks

/**
 * What FcmMessageWorker takes from the app's singletons.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface FcmProvider {
    /**
     * Exposed here because an entry point is how code outside Hilt injection reaches the singleton
     * component.
     */
    val activityLifecycleCallbacks: MyActivityLifecycleCallbacks
}
