/*
 * Robolectric tests for Tocador as reached through the page. Each test grants Midia
 * notification-listener access, registers a shadow media session, then checks the "midia" events,
 * the transport commands that reach the session and the "acesso" events. The dados object follows
 * metadata changes and becomes null once no session is left. Access is read again when the
 * activity resumes.
 */
package app.ixrirel.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MidiaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val comandos = ArrayList<String>()

    /**
     * Stores only Midia's flattened component. temAcesso splits this setting on ':' and compares
     * each part with that component.
     */
    private fun conceder() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, Midia::class.java).flattenToString())

    private fun meta(titulo: String) = MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, titulo).putString(MediaMetadata.METADATA_KEY_ARTIST, "Toquinho").build()

    /**
     * Builds a controller for a new session that reports playing, the given title with a fixed
     * artist, and the package com.exemplo.musica. It then adds the controller to the shadow
     * session manager so that getActiveSessions returns it.
     */
    private fun sessao(titulo: String): MediaController {
        val c = MediaController(app, MediaSession(app, "teste").sessionToken)
        // the session's side of the link records each transport command it receives
        val sessao = Class.forName("android.media.session.ISessionController", true, c.javaClass.classLoader)
        // Every call the controller makes on its session binder goes to this proxy, which records
        // the method's name in comandos and returns null.
        ReflectionHelpers.setField(c, "mSessionBinder", Proxy.newProxyInstance(sessao.classLoader, arrayOf(sessao)) { _, m, _ -> comandos += m.name; null })
        shadowOf(c).setPackageName("com.exemplo.musica")
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(c).setMetadata(meta(titulo))
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(c)
        return c
    }

    /**
     * Runs pending work and returns the most recent "midia" event. It throws if no such event was
     * emitted.
     */
    private fun midia(p: Pagina) = p.rodar().last { it.optString("tipo") == "midia" }

    @Test fun tocandoAgora() {
        conceder()
        val c = sessao("Aquarela")
        val p = Pagina()
        val d = midia(p).getJSONObject("dados")
        assertEquals("Aquarela", d.getString("titulo"))
        assertEquals("Toquinho", d.getString("artista"))
        assertTrue(d.getBoolean("tocando"))
        assertEquals("com.exemplo.musica", d.getString("pacote"))
        shadowOf(c).executeOnMetadataChanged(meta("Garota de Ipanema"))
        assertEquals("Garota de Ipanema", midia(p).getJSONObject("dados").getString("titulo"))
        // The sessions are cleared between pause and resume. On resume, ligar reads the now empty
        // list, escolher picks nothing, and enviar reports null.
        p.controle.pause()
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).clearControllers()
        p.controle.resume()
        assertTrue(midia(p).isNull("dados"))
    }

    @Test fun comandos() {
        conceder()
        sessao("Aquarela")
        val p = Pagina()
        // Drops the binder calls made while the page was connecting, so only the commands below
        // are left.
        comandos.clear()
        p.ponte.midia("proxima")
        p.ponte.midia("pausar")
        p.ponte.midia("desconhecido")
        p.rodar()
        // "proxima" arrives as next through skipToNext and "pausar" arrives as pause. The unknown
        // word matches no branch of comando and sends nothing.
        assertEquals(listOf("next", "pause"), comandos)
    }

    @Test fun acesso() {
        val p = Pagina()
        // Before the grant, access is false. pedirAcessoMidia opens the listener detail settings
        // with Midia's component as an extra.
        assertFalse(p.ponte.acessoMidia())
        assertFalse(p.rodar().last { it.optString("tipo") == "acesso" }.getBoolean("v"))
        p.ponte.pedirAcessoMidia()
        p.rodar()
        val i = shadowOf(p.atividade).nextStartedActivity
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", i.action)
        assertEquals(ComponentName(app, Midia::class.java).flattenToString(),
            i.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
        // The grant made while paused is noticed on resume, which emits a new "acesso" event.
        p.controle.pause()
        conceder()
        p.controle.resume()
        assertTrue(p.ponte.acessoMidia())
        assertTrue(p.rodar().last { it.optString("tipo") == "acesso" }.getBoolean("v"))
    }
}
