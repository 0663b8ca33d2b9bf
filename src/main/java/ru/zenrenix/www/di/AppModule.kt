/*
 * Gives Hilt the application as the Context and the Network singleton, so injected classes share
 * the one object Network.getInstance() returns.
 */
package ru.zenrenix.www.di

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.zenrenix.www.Network.Network

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    fun provideContext(application: Application): Context = application

    @Provides
    fun provideNetwork(): Network = Network.getInstance()
}
