/*
 * Robolectric tests that check what the app's networkInfoFlow and isNetworkConnectedFlow emit for
 * connectivity broadcasts. Each test collects a flow in launched coroutines, sends broadcasts
 * through send, then cancels the collectors and checks the values they recorded.
 */
package io.github.velvalix.flomo

import android.content.Intent
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.net.ConnectivityManager.EXTRA_NETWORK_INFO
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.Looper
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class FlomoTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Detailed and coarse states both follow connected; the other arguments are type 0, subtype 0
     * and available.
     */
    private fun info(connected: Boolean) = ShadowNetworkInfo.newInstance(
        if (connected) DetailedState.CONNECTED else DetailedState.DISCONNECTED, 0, 0, true,
        if (connected) State.CONNECTED else State.DISCONNECTED
    )

    /**
     * Without info, the intent carries no extra; the test shows such a broadcast adds nothing to
     * the flow.
     */
    private fun intent(info: NetworkInfo? = null) = Intent(CONNECTIVITY_ACTION).apply {
        if (info != null) putExtra(EXTRA_NETWORK_INFO, info)
    }

    private suspend fun send(intent: Intent?) {
        intent?.let { app.sendBroadcast(it) }
        // Idling the main looper delivers queued broadcasts to receivers, and the yields let the
        // collectors on this thread record the values.
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) { yield() }
    }

    @Test
    fun networkInfoFlowEmitsStickyAndLaterInfoUntilCancelled() = runBlocking {
        val sticky = info(true)
        val later = info(false)
        // Sent before anyone collects, so the first value must come from this sticky intent.
        app.sendStickyBroadcast(intent(sticky))
        val flow = app.networkInfoFlow
        val infos = mutableListOf<NetworkInfo>()
        val again = mutableListOf<NetworkInfo>()
        // Two collectors on one flow must each see the same sequence.
        val jobs = listOf(infos, again).map { launch { flow.toList(it) } }
        // Only idles and yields, so both collectors start and register.
        send(null)
        send(intent())
        send(intent(later))
        jobs.forEach { it.cancelAndJoin() }
        assertEquals(listOf(sticky, later), infos)
        assertEquals(infos, again)
        // Cancelling both collectors must leave no receiver registered.
        assertEquals(0, shadowOf(app).registeredReceivers.size)
    }

    @Test
    fun isNetworkConnectedFlowDropsRepeats() = runBlocking {
        val connected = mutableListOf<Boolean>()
        val job = launch { app.isNetworkConnectedFlow.toList(connected) }
        send(null)
        listOf(true, true, false, true).forEach { send(intent(info(it))) }
        job.cancelAndJoin()
        // The second true repeats the value before it and is dropped.
        assertEquals(listOf(true, false, true), connected)
    }
}
