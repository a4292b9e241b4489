/*
 * Tracks GPS fixes through LocationManager and reports them to emitir as JSON events. It sends a
 * state event when the state changes or is forced, and a speed event for each accepted fix that
 * carries speed. ligar and desligar post their work to the main-thread Handler, so registration,
 * listener callbacks and the vigia watchdog all run on the main looper. The watchdog switches from
 * ligado to sem-sinal after more than 10 s without a fix.
 */
package app.ixrirel.launcher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

/**
 * GPS nativo (LocationManager).
 *
 * Emite eventos {tipo:"gps-estado", estado} a cada mudança (ligado / desligado /
 * sem-sinal / sem-permissao) e {tipo:"gps", em, velocidade, precisao} a cada fix com
 * velocidade. Velocidade em km/h, filtrada por precisão (até 25 m).
 */
class Gps(private val ctx: Context, private val emitir: (JSONObject) -> Unit) {

    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val h = Handler(Looper.getMainLooper())

    @Volatile private var ligado = false
    @Volatile private var ultimoFix = 0L
    @Volatile private var estado = "desligado"

    private val ouvinte = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            // Fixes without accuracy, or with accuracy worse than 25 m, are dropped entirely, so
            // they neither refresh ultimoFix nor change the state.
            if (!loc.hasAccuracy() || loc.accuracy > 25f) return
            ultimoFix = SystemClock.elapsedRealtime()
            mudar("ligado")
            // velocidade em km/h, quando o fix a tem
            if (loc.hasSpeed()) {
                // Speed is m/s times 3.6, rounded to one decimal: 4.17 m/s gives 15.012, which
                // rounds to 150 tenths, so 15.0 km/h.
                emitir(JSONObject().put("tipo", "gps")
                    .put("em", System.currentTimeMillis())
                    .put("velocidade", Math.round(loc.speed * 3.6 * 10) / 10.0)
                    .put("precisao", Math.round(loc.accuracy * 10) / 10.0))
            }
        }
        override fun onProviderEnabled(provider: String) { ultimoFix = SystemClock.elapsedRealtime(); mudar("ligado") }
        override fun onProviderDisabled(provider: String) { mudar("desligado") }
        @Deprecated("API antiga") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    }

    fun temPermissao() =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Devolve false se não tem permissão. */
    fun ligar(): Boolean {
        // The forced state event still reaches listeners even when the state is already
        // sem-permissao, and no location request is made.
        if (!temPermissao()) { mudar("sem-permissao", true); return false }
        h.post {
            if (ligado) { reemitir(); return@post }
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, ouvinte, Looper.getMainLooper())
                ligado = true
                ultimoFix = SystemClock.elapsedRealtime()
                mudar(if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) "ligado" else "desligado", true)
                // Clearing any pending watchdog before posting keeps a single 2 s loop running.
                h.removeCallbacks(vigia)
                h.postDelayed(vigia, 2000)
            } catch (_: Exception) { mudar("desligado", true) }
        }
        return true
    }

    fun desligar() {
        h.post {
            ligado = false
            h.removeCallbacks(vigia)
            runCatching { lm.removeUpdates(ouvinte) }
            mudar("desligado", true)
        }
    }

    fun reemitir() = emitir(JSONObject().put("tipo", "gps-estado").put("estado", estado))

    private val vigia = object : Runnable {
        override fun run() {
            if (!ligado) return
            // The check runs every 2 s, so a silent GPS is flagged between 10 and about 12 s after
            // its last fix; the next accepted fix restores ligado.
            if (estado == "ligado" && SystemClock.elapsedRealtime() - ultimoFix > 10_000) mudar("sem-sinal")
            h.postDelayed(this, 2000)
        }
    }

    private fun mudar(novo: String, forcar: Boolean = false) {
        if (novo == estado && !forcar) return
        estado = novo
        reemitir()
    }
}
