/*
 * Robolectric tests of Obd through the page, with AdaptadorElm327 acting as the paired adapter.
 * They cover permission and the bonded-device list, the connection stages and first values,
 * remembering the last adapter and reconnecting on the next start unless the user disconnected,
 * recovery when the adapter falls silent, BtClassico's timeout and closed-link errors, and reading
 * faults. After each test, Obd is stopped if a page was created.
 */
package app.ixrirel.launcher

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class ObdTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var p: Pagina

    private fun permitir() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Matches obd-estado events at the given etapa.
     */
    private fun etapa(e: String): (JSONObject) -> Boolean = { it.optString("tipo") == "obd-estado" && it.optString("etapa") == e }

    /**
     * Passes the address lowercased, so the adapter is found whatever case the address is given
     * in, then waits for the "dados" stage.
     */
    private fun conectado(a: AdaptadorElm327) {
        p.ponte.obdConectar(a.endereco.lowercase())
        p.esperar(cond = etapa("dados"))
    }

    @After fun parar() { if (::p.isInitialized) p.app.obd.encerrar() }

    @Test fun adaptadoresEPermissao() {
        p = Pagina()
        // Without BLUETOOTH_CONNECT, the reply only reports that permission is missing.
        assertEquals("""{"permissao":false}""", p.ponte.obdAdaptadores())
        p.ponte.obdPedirPermissao()
        p.rodar()
        // The request uses code 41. A denial ends in "desligado" with erro "permissao".
        assertEquals(41, shadowOf(p.atividade).lastRequestedPermission.requestCode)
        p.atividade.onRequestPermissionsResult(41, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permissao", p.esperar(cond = etapa("desligado")).getString("erro"))

        permitir()
        fun dev(end: String, nome: String, tipo: Int) = ShadowBluetoothDevice.newInstance(end).also {
            shadowOf(it).setName(nome); shadowOf(it).setType(tipo)
        }
        val bt = shadowOf(BluetoothAdapter.getDefaultAdapter())
        bt.setEnabled(true)
        // Of the three bonded devices, the LE-only watch is left out, and the dual-mode adapter is
        // listed before the classic one.
        bt.setBondedDevices(setOf(
            dev("00:00:00:00:00:01", "Car Audio", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            dev("00:00:00:00:00:02", "Relógio", BluetoothDevice.DEVICE_TYPE_LE),
            dev("00:00:00:00:00:03", "Vgate iCar", BluetoothDevice.DEVICE_TYPE_DUAL),
        ))
        val r = JSONObject(p.ponte.obdAdaptadores())
        assertTrue(r.getBoolean("bluetooth"))
        val lista = r.getJSONArray("lista")
        assertEquals(listOf("Vgate iCar", "Car Audio"), (0 until lista.length()).map { lista.getJSONObject(it).getString("nome") })
        bt.setEnabled(false)
        assertFalse(JSONObject(p.ponte.obdAdaptadores()).getBoolean("bluetooth"))
    }

    @Test fun conectaEEnviaDados() {
        permitir()
        val a = AdaptadorElm327(mutableMapOf("rpm" to 1726.0, "velocidade" to 42.0, "temperatura" to 90.0, "distanciaMil" to 12.0))
        p = Pagina()
        conectado(a)
        // distinct keeps the first occurrence of each stage, so the list shows the order in which
        // the stages were reached.
        val etapas = p.eventos.filter { it.optString("tipo") == "obd-estado" }.map { it.getString("etapa") }.distinct()
        assertEquals(listOf("procurando", "encontrado", "conectando", "conectado", "dados"), etapas)
        val estado = p.eventos.last(etapa("dados"))
        assertEquals("ELM327 v1.5", estado.getString("versao"))
        assertEquals("ISO 15765-4 (CAN 11/500)", estado.getString("protocolo"))
        assertEquals("OBDII", estado.getJSONObject("adaptador").getString("nome"))
        val pids = p.esperar { it.optString("tipo") == "obd-pids" }.getJSONArray("suportados").toString()
        // 0x21 só aparece pela consulta 0120; bateria sempre (vem do ATRV sem o PID 0x42)
        assertEquals("""["rpm","velocidade","temperatura","bateria","distanciaMil","mil","codigos"]""", pids)
        val v = p.esperar { it.optString("tipo") == "obd" && it.getJSONObject("valores").has("temperatura") }.getJSONObject("valores")
        assertEquals(1726.0, v.getDouble("rpm"), 0.0)
        assertEquals(42.0, v.getDouble("velocidade"), 0.0)
        assertEquals(90.0, v.getDouble("temperatura"), 0.0)
        assertEquals(12.6, p.esperar { it.optString("tipo") == "obd" && it.getJSONObject("valores").has("bateria") }.getJSONObject("valores").getDouble("bateria"), 0.0)
        // The remembered address keeps the adapter's own form, even though it was connected
        // through the lowercased one.
        assertEquals(JSONObject().put("endereco", a.endereco).put("nome", "OBDII").toString(), p.ponte.obdUltimo())

        // desconectar: nada de reconexão no próximo início
        p.ponte.obdDesconectar()
        // Only a "desligado" that comes after the "dados" state counts, so an earlier one cannot
        // satisfy the wait.
        p.esperar { etapa("desligado")(it) && p.eventos.indexOf(it) > p.eventos.indexOf(estado) }
        val antes = p.eventos.size
        // Calls onCreate again as a new start. The 300 ms sleep gives autoConectar time to act
        // before the test checks that no search began.
        p.app.onCreate()
        Thread.sleep(300)
        assertTrue(p.rodar().drop(antes).none(etapa("procurando")))
    }

    @Test fun reconectaSozinhoNoProximoInicio() {
        permitir()
        val a = AdaptadorElm327(mutableMapOf("rpm" to 800.0))
        p = Pagina()
        conectado(a)
        p.app.obd.encerrar()   // o processo acaba sem obdDesconectar
        val antes = p.rodar().size
        p.app.onCreate()
        // The search after restart must target the remembered address.
        p.esperar { p.eventos.indexOf(it) >= antes && etapa("procurando")(it) && it.getJSONObject("adaptador").getString("endereco") == a.endereco }
    }

    @Test fun adaptadorMudoEncerraASessaoETentaDeNovo() {
        permitir()
        val a = AdaptadorElm327(mutableMapOf("rpm" to 800.0))
        p = Pagina()
        conectado(a)
        // Once the adapter stops answering, the session ends with "caiu" and a new search starts
        // with tentativa 1 within 10 s.
        a.calado = true
        assertEquals("caiu", p.esperar(cond = etapa("erro")).getString("erro"))
        p.esperar(10_000) { etapa("procurando")(it) && it.getInt("tentativa") == 1 }
    }

    @Test fun lerAteEsgotaOTempoEFalhaComOEnlaceFechado() {
        permitir()
        // On an open link to a silent adapter, lerAte times out with TempoEsgotado. After fechar,
        // TransporteFluxo checks fechado before polling, so it fails with a plain IOException.
        val a = AdaptadorElm327().apply { calado = true }
        val t = BtClassico(a.endereco)
        t.abrir()
        t.escrever("ATZ\r")
        assertThrows(TempoEsgotado::class.java) { t.lerAte('>', 100) }
        t.fechar()
        val e = assertThrows(IOException::class.java) { t.lerAte('>', 100) }
        assertFalse(e is TempoEsgotado)
    }

    @Test fun lerFalhas() {
        permitir()
        p = Pagina()
        // With no connection, the reply carries erro "desconectado" and an empty code list.
        p.ponte.obdLerFalhas()
        val nada = p.esperar { it.optString("tipo") == "obd-falhas" }
        assertEquals("desconectado", nada.getString("erro"))
        assertEquals(0, nada.getJSONArray("codigos").length())

        val a = AdaptadorElm327(mutableMapOf("rpm" to 800.0), armazenados = listOf("P0133", "C0300", "U0100"), pendentes = listOf("B1234"))
        conectado(a)
        p.ponte.obdLerFalhas()
        val f = p.esperar { it.optString("tipo") == "obd-falhas" && it.getJSONArray("codigos").length() > 0 }
        assertTrue(f.isNull("erro"))
        val c = f.getJSONArray("codigos")
        // Stored codes come first, in the adapter's order, followed by the pending ones.
        assertEquals(listOf("P0133 armazenado", "C0300 armazenado", "U0100 armazenado", "B1234 pendente"),
            (0 until c.length()).map { c.getJSONObject(it).let { o -> o.getString("codigo") + " " + o.getString("tipo") } })
        // A later obd event reports the MIL as on and codigos as 3, the number of stored codes.
        val mil = p.esperar { it.optString("tipo") == "obd" && it.getJSONObject("valores").has("mil") }.getJSONObject("valores")
        assertEquals(1.0, mil.getDouble("mil"), 0.0)
        assertEquals(3.0, mil.getDouble("codigos"), 0.0)
    }
}
