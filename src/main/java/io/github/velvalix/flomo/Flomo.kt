package io.github.velvalix.flomo

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

/** Returns a flow indicating whether there's an active network connection. */
@ExperimentalCoroutinesApi
val Context.isNetworkConnectedFlow: Flow<Boolean>
    get() =
        networkInfoFlow
            .map { it.isConnected }
            .distinctUntilChanged()

/** Cold flow that emits the network connection state when it changes, and at collection time. */
@ExperimentalCoroutinesApi
val Context.networkInfoFlow: Flow<NetworkInfo>
    get() = flow {
        // Declared outside the channelFlow block so that onCompletion can reach the receiver
        // created inside it.
        lateinit var broadcastReceiver: NetworkInfoBroadcastReceiver
        emitAll(channelFlow {
            broadcastReceiver =
                NetworkInfoBroadcastReceiver(this)
            registerReceiver(
                broadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            // Suspends until the collector cancels, which keeps the receiver registered.
            // Cancellation then reaches onCompletion, where it is unregistered.
            delay(Long.MAX_VALUE) // Prevent the channelFlow block from ending.
        }.onCompletion {
            // Runs on normal end, failure and cancellation alike, so the receiver is released
            // whenever collection stops.
            unregisterReceiver(broadcastReceiver)
        })
    }
