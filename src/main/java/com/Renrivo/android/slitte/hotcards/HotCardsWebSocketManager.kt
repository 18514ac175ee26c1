/*
 * Singleton holding at most one OkHttp web socket, guarded by the instance lock. open starts a
 * socket only when none is held, adding a bearer header when a login token exists.
 * closeWebSocketConnection detaches and closes it. The listener's close and failure callbacks drop
 * it through forget, so a later open can start again.
 */
package com.Renrivo.android.slitte.hotcards

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Keeps the hot-cards web socket. Each message is the current hot cards as JSON and is stored in
 * PREF_HOT_CARDS.
 */
class HotCardsWebSocketManager private constructor() {

    private val client: OkHttpClient by lazy { OkHttpClient() }
    private var webSocket: WebSocket? = null

    @Synchronized
    fun open(url: String) {
        // A second open while a socket is held, even one still connecting, is ignored whatever its
        // url.
        if (webSocket != null) {
            return
        }

        val builder = Request.Builder().url(url)
        LoginManager.getInstance().currentToken?.let { builder.header("Authorization", "Bearer $it") }

        // The listener's callbacks run on OkHttp's own threads, not on the main thread.
        webSocket = client.newWebSocket(builder.build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_HOT_CARDS", text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.v(TAG, "Hot cards socket closed")
                forget(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, t, "Hot cards socket failed")
                forget(webSocket)
            }
        })
    }

    /**
     * Closes the socket; the next hot-cards check opens it again.
     */
    fun closeWebSocketConnection(callback: (() -> Unit)?) {
        val socket = synchronized(this) {
            val current = webSocket
            webSocket = null
            current
        }
        // Closing happens outside the lock; 1000 is the web socket protocol's normal-closure
        // status.
        socket?.close(1000, null)
        SlitteApp.isHotCardsChecked = false
        callback?.invoke()
    }

    @Synchronized
    private fun forget(socket: WebSocket) {
        // Identity check: a late callback from an old socket must not clear a newer one opened
        // since.
        if (webSocket === socket) {
            webSocket = null
        }
    }

    companion object {
        private const val TAG = "HotCardsWebSocketManager"
        private val sharedManager = HotCardsWebSocketManager()

        @JvmStatic
        fun getInstance(): HotCardsWebSocketManager = sharedManager
    }
}
