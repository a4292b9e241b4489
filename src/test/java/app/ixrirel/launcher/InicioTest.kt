/*
 * Checks how the app starts in a role and switches roles. A fresh Pagina loads the central screen,
 * asks for sensor landscape and keeps the screen on. Switching to celular reloads the page with
 * tela=celular&local=1, locks portrait and disables the Inicio component.
 */
package app.ixrirel.launcher

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Test fun comecaNoPapelEMudaDePapel() {
        val p = Pagina()
        assertEquals("http://127.0.0.1:8787/?tela=central", p.web.lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.atividade.requestedOrientation)
        assertTrue(p.atividade.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("central", p.ponte.papel())

        p.ponte.definirPapel("celular")
        p.rodar()
        assertEquals("http://127.0.0.1:8787/?tela=celular&local=1", p.web.lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.atividade.requestedOrientation)
        assertEquals("celular", p.ponte.papel())
        // Inicio is enabled while the role is central, as ConchaTest checks, and disabled for
        // celular.
        val inicio = ComponentName(p.app, "app.ixrirel.launcher.Inicio")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, p.app.packageManager.getComponentEnabledSetting(inicio))
    }
}
