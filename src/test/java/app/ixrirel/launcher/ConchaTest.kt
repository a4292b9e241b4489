/*
 * Robolectric tests of the launcher shell as the web page sees it: each test builds a Pagina,
 * calls its ponte the way the page would, and then checks the events that rodar returns, the
 * activities started on the shadow context and the WebView's state. They cover the cached app list
 * and how package broadcasts refresh it, opening apps, the GPS permission flow and its fixes,
 * device and role reporting, and the handling of back, home, outside links, the settings screen
 * and a renderer crash. The helpers install fake launcher activities in the shadow package manager
 * and build GPS fixes.
 */
package app.ixrirel.launcher

import android.Manifest
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConchaTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Installs a package with a single activity named <pkg>.Principal, labelled nome and matching
     * MAIN with the LAUNCHER category, so that a launcher query finds it.
     */
    private fun instalar(pkg: String, nome: String) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val c = ComponentName(pkg, "$pkg.Principal")
        pm.addActivityIfNotPresent(c).nonLocalizedLabel = nome
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Parses ponte.apps and keeps the "nome" of each entry in list order. This lets the assertions
     * check both which apps are listed and how they are sorted.
     */
    private fun nomes(p: Pagina) = JSONArray(p.ponte.apps()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("nome") } }

    /**
     * Runs the pending work and returns the "estado" of the last "gps-estado" event. last throws
     * if no such event was emitted.
     */
    private fun estadoGps(p: Pagina) = p.rodar().last { it.getString("tipo") == "gps-estado" }.getString("estado")

    /**
     * A fix at one fixed place, stamped with the current wall clock and elapsed clock. Its speed
     * of 4.17 m/s is 4.17 × 3.6 = 15.012 km/h, which the GPS test expects to see reported as 15.0.
     */
    private fun fix(precisao: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -23.5; longitude = -46.6; accuracy = precisao; speed = 4.17f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test fun listaAppsEAtualizaComOsPacotes() {
        instalar("com.exemplo.waze", "Waze")
        instalar("com.exemplo.radio", "Rádio")
        val p = Pagina()
        val a = JSONArray(p.ponte.apps())
        // Waze was installed first, yet Rádio comes first, so the list is ordered by label and not
        // by installation order.
        assertEquals(listOf("Rádio", "Waze"), nomes(p))
        assertEquals("com.exemplo.radio", a.getJSONObject(0).getString("pkg"))
        // Icons reach the page inline, as base64 PNG data URIs.
        assertTrue(a.getJSONObject(0).getString("icone").startsWith("data:image/png;base64,iVBOR"))

        instalar("com.exemplo.mapas", "Mapas")
        assertEquals(listOf("Rádio", "Waze"), nomes(p))      // still the cached list
        // PACKAGE_ADDED drops the cached list and emits an "apps" event, which tells the page to
        // ask again.
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.exemplo.mapas")))
        assertEquals("apps", p.rodar().last().getString("tipo"))
        assertEquals(listOf("Mapas", "Rádio", "Waze"), nomes(p))

        // A package added while the list is being built: that list is not kept, the next call has it.
        var durante = true
        // draw is called when Waze's icon is rendered during a list build. While a build is
        // running, it installs Som and broadcasts its addition, and the durante flag keeps this to
        // the first draw only.
        shadowOf(ctx.packageManager).addDrawableResolution("com.exemplo.waze", 0, object : ColorDrawable() {
            override fun draw(c: Canvas) {
                if (!durante) return
                durante = false
                instalar("com.exemplo.som", "Som")
                ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.exemplo.som")))
                p.rodar()
            }
        })
        // PACKAGE_CHANGED for Waze forces the rebuild that draws Waze's icon and so triggers the
        // install above.
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.exemplo.waze")))
        p.rodar()
        // The first read returns the list that was built while Som arrived, so Som is absent. The
        // second read rebuilds and lists four apps.
        assertEquals(listOf("Mapas", "Rádio", "Waze"), nomes(p))
        assertEquals(listOf("Mapas", "Rádio", "Som", "Waze"), nomes(p))
    }

    /**
     * An unknown package starts nothing. A known one starts its launcher activity with
     * FLAG_ACTIVITY_NEW_TASK set.
     */
    @Test fun abreAppConhecidoENadaParaDesconhecido() {
        instalar("com.exemplo.waze", "Waze")
        val p = Pagina()
        p.ponte.abrir("com.exemplo.nada")
        p.rodar()
        assertNull(shadowOf(ctx).nextStartedActivity)
        p.ponte.abrir("com.exemplo.waze")
        p.rodar()
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(ComponentName("com.exemplo.waze", "com.exemplo.waze.Principal"), i.component)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * Without location permission, gpsLigar returns false, reports "sem-permissao" and asks for
     * both fine and coarse location under request code 42.
     */
    @Test fun gpsPedePermissaoEDepoisMedeVelocidade() {
        val p = Pagina()
        assertFalse(p.ponte.gpsLigar())
        assertEquals("sem-permissao", estadoGps(p))
        val pedido = shadowOf(p.atividade).lastRequestedPermission
        assertEquals(42, pedido.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), pedido.requestedPermissions.toList())

        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the permission result comes back under code 42 and turns GPS on
        p.atividade.onRequestPermissionsResult(42, pedido.requestedPermissions, intArrayOf(0, 0))
        assertEquals("ligado", estadoGps(p))

        // The 40 m fix produces no "gps" event. A 10 m fix two clock-seconds later does produce
        // one, carrying its accuracy and the rounded speed.
        shadowOf(lm).simulateLocation(fix(40f))
        assertTrue(p.rodar().none { it.getString("tipo") == "gps" })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(lm).simulateLocation(fix(10f))
        val g = p.rodar().last { it.getString("tipo") == "gps" }
        assertEquals(15.0, g.getDouble("velocidade"), 0.0)
        assertEquals(10.0, g.getDouble("precisao"), 0.0)

        // gpsDesligar reports "desligado" through the same gps-estado events.
        p.ponte.gpsDesligar()
        assertEquals("desligado", estadoGps(p))
    }

    /**
     * aparelho reports ANDROID_ID as its id and manufacturer plus model, trimmed, as its nome. Its
     * tipo follows the UI mode at the moment of the call.
     */
    @Test fun aparelhoEPapel() {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        val p = Pagina()
        val a = JSONObject(p.ponte.aparelho())
        assertEquals("abc123", a.getString("id"))
        assertEquals(listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(), a.getString("nome"))
        // the default display is portrait; car mode makes the device a central one
        assertEquals("celular", a.getString("tipo"))
        shadowOf(ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR)
        assertEquals("central", JSONObject(p.ponte.aparelho()).getString("tipo"))

        assertEquals(Build.VERSION.SDK_INT, p.ponte.sdk())
        assertEquals(BuildConfigVersao.NOME, p.ponte.versao())

        // Each definirPapel is checked after rodar. An unknown role falls back to central.
        p.ponte.definirPapel("celular"); p.rodar()
        assertEquals("celular", p.ponte.papel())
        // an unknown role clears the choice, which means central again
        p.ponte.definirPapel("outro"); p.rodar()
        assertEquals("central", p.ponte.papel())
        // Returning to central reloads the central URL and leaves the Inicio component enabled.
        assertEquals("http://127.0.0.1:8787/?tela=central", p.web.lastLoadedUrl)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, "app.ixrirel.launcher.Inicio")))
    }

    /**
     * Back with no history leaves the activity running. Back with history calls goBack exactly
     * once, and neither press finishes the activity.
     */
    @Test fun navegacao() {
        val p = Pagina()
        val a = p.atividade
        @Suppress("DEPRECATION") a.onBackPressed()
        p.web.setCanGoBack(true)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, p.web.goBackInvocations)
        assertFalse(a.isFinishing)

        // A HOME intent that reaches the running activity does not restart it. Instead it runs a
        // script that clicks the element labelled "Início".
        p.controle.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals("document.querySelector('[aria-label=\"Início\"]')?.click()", p.web.scripts.last())

        val fora = Uri.parse("https://example.org/x")
        val req = object : WebResourceRequest {
            override fun getUrl() = fora
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame link to an outside site is kept out of the WebView and opened through an
        // ACTION_VIEW intent.
        assertTrue(p.web.webViewClient.shouldOverrideUrlLoading(p.vista, req))
        assertEquals(Intent.ACTION_VIEW to fora, shadowOf(ctx).nextStartedActivity.let { it.action to it.data })

        // abrirInfoApp opens this app's details screen. A denied Bluetooth permission under code
        // 41 opens that same screen.
        val detalhes = Settings.ACTION_APPLICATION_DETAILS_SETTINGS to Uri.parse("package:app.ixrirel.launcher")
        p.ponte.abrirInfoApp(); p.rodar()
        assertEquals(detalhes, shadowOf(ctx).nextStartedActivity.let { it.action to it.data })
        a.onRequestPermissionsResult(41, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(detalhes, shadowOf(ctx).nextStartedActivity.let { it.action to it.data })

        // Returning true marks the renderer crash as handled. After rodar, the old activity is
        // destroyed and Pagina holds a new one.
        val queda = object : RenderProcessGoneDetail() { override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }
        assertTrue(p.web.webViewClient.onRenderProcessGone(p.vista, queda))
        p.rodar()
        assertTrue(a !== p.atividade && a.isDestroyed)
    }
}
