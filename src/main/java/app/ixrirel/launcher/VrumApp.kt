/*
 * The Application: holds the role, the OBD and GPS services, and the screens registered to
 * receive their events. Every event goes to each registered function, from whatever thread
 * emitted it.
 */
package app.ixrirel.launcher

import android.app.Application
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class VrumApp : Application() {
    var central = true
        private set
    lateinit var obd: Obd
        private set
    lateinit var gps: Gps
        private set

    private val telas = CopyOnWriteArrayList<(JSONObject) -> Unit>()

    private fun emitir(e: JSONObject) = telas.forEach { it(e) }

    override fun onCreate() {
        super.onCreate()
        central = Papel.ehCentral(this)
        obd = Obd(this, ::emitir)
        gps = Gps(this, ::emitir)
        Papel.aplicarInicio(this, central)
        obd.autoConectar()
    }

    fun ligarTela(f: (JSONObject) -> Unit) { telas.add(f) }

    fun soltarTela(f: (JSONObject) -> Unit) { telas.remove(f) }

    fun definirPapel(p: String) {
        Papel.definir(this, p)
        central = Papel.ehCentral(this)
        Papel.aplicarInicio(this, central)
    }
}
