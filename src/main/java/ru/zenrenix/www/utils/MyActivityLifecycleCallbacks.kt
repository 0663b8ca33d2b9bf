/*
 * Counts live MainActivity instances through the application's lifecycle callbacks and publishes
 * whether the count is above zero. Only create and destroy matter; the other callbacks do nothing.
 */
package ru.zenrenix.www.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton
import ru.zenrenix.www.ui.MainActivity

/**
 * Registered by the application: tells whether a main activity exists (created and not yet destroyed).
 */
@Singleton
class MyActivityLifecycleCallbacks @Inject constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Each MainActivity create adds one and each destroy takes one away.
     */
    private var mainActivityCount = 0
    /**
     * Starts at false, so a subscriber that arrives before any create sees no main activity.
     */
    private val isMainActivityExistSubject = BehaviorSubject.createDefault(false)

    /**
     * Gives the current value at once on subscription, then every change.
     */
    fun observeIsMainActivityExist(): Observable<Boolean> = isMainActivityExistSubject.hide()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Emits on every create, even when the answer is already true. With two instances the
        // count goes from 1 to 2 and true is sent again.
        if (activity is MainActivity) isMainActivityExistSubject.onNext(++mainActivityCount > 0)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) isMainActivityExistSubject.onNext(--mainActivityCount > 0)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
