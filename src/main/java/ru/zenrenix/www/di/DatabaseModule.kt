/*
 * Wires the chat store for Hilt. The database is built once per app component. The DAO providers
 * are unscoped, but they return the DAO objects Room caches inside that one database, so each DAO
 * is still a single object.
 */
package ru.zenrenix.www.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.zenrenix.www.core.data.database.AppDatabase
import ru.zenrenix.www.core.data.database.dao.ClientDao
import ru.zenrenix.www.core.data.database.dao.DriverDao
import ru.zenrenix.www.core.data.database.dao.OperatorDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatClientDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatDriverDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatOperatorDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatSystemDao
import ru.zenrenix.www.core.data.usersource.UserSource
import ru.zenrenix.www.core.presentation.notification.NotificationDelegate
import ru.zenrenix.www.core.presentation.notification.NotificationDelegateImpl

/**
 * The chat store (its DAOs are single instances, used as locks by the chat controller), the logged-in
 * user and the notifications.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Opened on the file named by AppDatabase.NAME with neither migrations nor main-thread queries
     * allowed, so DAO calls must run off the main thread.
     */
    @Provides
    @Singleton
    fun provideDatabase(context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.NAME).build()

    @Provides
    fun provideOperatorDao(database: AppDatabase): OperatorDao = database.operatorDao()

    @Provides
    fun provideDriverDao(database: AppDatabase): DriverDao = database.driverDao()

    @Provides
    fun provideClientDao(database: AppDatabase): ClientDao = database.clientDao()

    @Provides
    fun provideChatSystemDao(database: AppDatabase): ChatSystemDao = database.chatSystemDao()

    @Provides
    fun provideChatOperatorDao(database: AppDatabase): ChatOperatorDao = database.chatOperatorDao()

    @Provides
    fun provideChatDriverDao(database: AppDatabase): ChatDriverDao = database.chatDriverDao()

    @Provides
    fun provideChatClientDao(database: AppDatabase): ChatClientDao = database.chatClientDao()

    /**
     * A new UserSource for each injection; it reads the driver id again on every access, so a
     * later login is seen.
     */
    @Provides
    fun provideUserSource(): UserSource = UserSource()

    /**
     * Uses the application Context from AppModule, not an activity.
     */
    @Provides
    fun provideNotificationDelegate(context: Context): NotificationDelegate = NotificationDelegateImpl(context)
}
