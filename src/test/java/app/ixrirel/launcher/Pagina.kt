/*
 * Plays the part of the page at http://127.0.0.1:8787 (outside this project): starts the real
 * VrumApp and MainActivity in Robolectric, calls the VrumAndroid bridge and records each event
 * that reaches window.__vrum(...).
 */
package app.ixrirel.launcher

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

class Pagina {
    val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
    val atividade: MainActivity get() = controle.get()
    val app get() = RuntimeEnvironment.getApplication() as VrumApp
    val vista: WebView get() = acharWeb(atividade.window.decorView)!!
    val web: WebGravada get() = Shadow.extract(vista)
    val ponte get() = web.getJavascriptInterface("VrumAndroid") as MainActivity.Ponte_JS
    private val lidos = ArrayList<JSONObject>()
    private var vistos = 0
    val eventos: List<JSONObject>
        get() {
            val s = web.scripts
            while (vistos < s.size) s[vistos++].takeIf { it.startsWith(PREFIXO) }?.let { lidos += JSONObject(it.removePrefix(PREFIXO).removeSuffix(")")) }
            return lidos
        }

    private fun acharWeb(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { acharWeb(g.getChildAt(it)) } }

    /** Runs the main looper until idle; returns every event the page has received. */
    fun rodar(): List<JSONObject> { ShadowLooper.idleMainLooper(); return eventos }

    /** The first event (since the start) that matches, waiting for other threads up to ms. */
    fun esperar(ms: Long = 5000, cond: (JSONObject) -> Boolean): JSONObject {
        val fim = System.currentTimeMillis() + ms
        while (true) {
            rodar().firstOrNull(cond)?.let { return it }
            check(System.currentTimeMillis() < fim) { "o evento não chegou; chegaram: $eventos" }
            Thread.sleep(10)
        }
    }

    companion object { const val PREFIXO = "window.__vrum&&window.__vrum(" }
}
