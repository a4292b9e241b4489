/*
 * The start (README): runs the real VrumApp and MainActivity in Robolectric, with the ELM327
 * stand-in as the car's adapter, and prints the URL that MainActivity loads and every event that
 * reaches the page. Run: mvn -q test -Dtest=Exemplo
 */
package app.ixrirel.launcher

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Exemplo {
    @Test fun iniciar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val carro = AdaptadorElm327(mutableMapOf("rpm" to 850.0, "velocidade" to 0.0), armazenados = listOf("P0301"))
        val p = Pagina()
        println("URL: ${p.web.lastLoadedUrl}")
        println("papel=${p.ponte.papel()} aparelho=${p.ponte.aparelho()} versao=${p.ponte.versao()}")
        p.ponte.gpsLigar()
        p.ponte.obdConectar(carro.endereco)
        p.esperar { it.optString("tipo") == "obd" }
        p.ponte.obdLerFalhas()
        p.esperar { it.optString("tipo") == "obd-falhas" }
        p.app.obd.encerrar()
        p.rodar().forEach { println("window.__vrum($it)") }
    }
}
