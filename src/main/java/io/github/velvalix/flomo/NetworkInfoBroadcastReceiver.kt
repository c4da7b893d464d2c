/*
 * Forwards each connectivity broadcast's NetworkInfo into the channel owned by the given producer
 * scope.
 */
package io.github.velvalix.flomo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

@ExperimentalCoroutinesApi
internal class NetworkInfoBroadcastReceiver(
    private val producerScope: ProducerScope<NetworkInfo>
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing extra drops the broadcast, so nothing is sent.
        intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
            ?.let { networkInfo ->
                with(producerScope) {
                    // onReceive cannot suspend, so the suspending send runs in a coroutine
                    // launched in the producer's scope.
                    launch {
                        send(networkInfo)
                    }
                }
            }
    }
}
