/*
 * Follows the active media sessions of other apps, through the access granted to Midia, and
 * reports what is playing to aoMudar as JSON (null when no session is left). comando drives the
 * shown session's transport controls.
 */
package app.ixrirel.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject

class Tocador(private val act: Activity, private val aoMudar: (JSONObject?) -> Unit) {
    private val msm = act.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    private val componente = ComponentName(act, Midia::class.java)
    private val h = Handler(Looper.getMainLooper())
    private var ligado = false
    private var atual: MediaController? = null

    private val mudou = object : MediaController.Callback() {
        override fun onMetadataChanged(m: MediaMetadata?) = enviar()
        override fun onPlaybackStateChanged(s: PlaybackState?) = enviar()
    }
    private val sessoes = MediaSessionManager.OnActiveSessionsChangedListener { escolher(it.orEmpty()) }

    /** O usuário habilitou Midia como ouvinte de notificações. */
    fun temAcesso(): Boolean =
        Settings.Secure.getString(act.contentResolver, "enabled_notification_listeners").orEmpty()
            .split(':').any { ComponentName.unflattenFromString(it) == componente }

    fun ligar() {
        if (ligado || !temAcesso()) return
        ligado = true
        msm.addOnActiveSessionsChangedListener(sessoes, componente, h)
        escolher(msm.getActiveSessions(componente))
    }

    fun desligar() {
        if (!ligado) return
        ligado = false
        msm.removeOnActiveSessionsChangedListener(sessoes)
        atual?.unregisterCallback(mudou)
        atual = null
    }

    // a sessão tocando primeiro; senão a primeira da lista
    private fun escolher(lista: List<MediaController>) {
        atual?.unregisterCallback(mudou)
        atual = lista.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: lista.firstOrNull()
        atual?.registerCallback(mudou, h)
        enviar()
    }

    private fun enviar() {
        val c = atual ?: return aoMudar(null)
        val m = c.metadata
        aoMudar(JSONObject()
            .put("titulo", m?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: JSONObject.NULL)
            .put("artista", m?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: JSONObject.NULL)
            .put("album", m?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: JSONObject.NULL)
            .put("tocando", c.playbackState?.state == PlaybackState.STATE_PLAYING)
            .put("pacote", c.packageName))
    }

    /** tocar, pausar, alternar, proxima, anterior; outra palavra ou sem sessão não faz nada. */
    fun comando(cmd: String) {
        val c = atual ?: return
        val t = c.transportControls
        when (cmd) {
            "tocar" -> t.play()
            "pausar" -> t.pause()
            "alternar" -> if (c.playbackState?.state == PlaybackState.STATE_PLAYING) t.pause() else t.play()
            "proxima" -> t.skipToNext()
            "anterior" -> t.skipToPrevious()
        }
    }
}
