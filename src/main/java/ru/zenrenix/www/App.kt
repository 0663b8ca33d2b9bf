package ru.zenrenix.www

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.core.presentation.controller.chatcontroller.ChatControllerIncomingMessageDelegate
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.MyActivityLifecycleCallbacks

/**
 * The app's start: the app-wide state, the activity tracking, the chat streams and the link to the
 * taxi server.
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    @Inject lateinit var activityLifecycleCallbacks: MyActivityLifecycleCallbacks
    @Inject lateinit var chatControllerIncomingMessageDelegate: ChatControllerIncomingMessageDelegate

    override fun onCreate() {
        super.onCreate()
        Core.init(this)
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // A new start of the app ends the chat streams of the one before. The new ones subscribe
        // at once, so that no line pushed before is lost; ChatNetwork hands them on on an io thread.
        chatDisposables.clear()
        chatControllerIncomingMessageDelegate.run {
            chatDisposables.addAll(
                observeIncomingMessages().subscribe({}, Logger::error),
                observeClientHistoryMessages().subscribe({}, Logger::error),
                getIsStartShift().subscribe({}, Logger::error)
            )
        }
        Network.getInstance().restart()
    }

    companion object {
        private val chatDisposables = CompositeDisposable()
    }
}
