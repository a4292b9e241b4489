/*
 * Stand-in for an ELM327 OBD-II adapter plugged into a car (a device: played here, not rebuilt).
 * It adds a bonded classic device to Robolectric's Bluetooth shadows, takes the RFCOMM socket that
 * BtClassico will connect to it, reads each command the app writes and answers it, prompt '>'
 * included, from the car state and fault-code lists that its caller gives: the PIDs that have a
 * value in carro are the supported ones. With calado set it reads and never answers.
 * Create it once BLUETOOTH_CONNECT is granted: the shadow refuses the socket without it.
 */
package app.ixrirel.launcher

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class AdaptadorElm327(
    /** campo do Obd2 (rpm, velocidade, temperatura...) → valor físico */
    val carro: MutableMap<String, Double> = ConcurrentHashMap(),
    val armazenados: List<String> = emptyList(),
    val pendentes: List<String> = emptyList(),
    val endereco: String = "00:1D:A5:68:98:8B",
    nome: String = "OBDII",
) {
    @Volatile var calado = false
    /** O que o ATRV mede no conector. */
    @Volatile var tensao = 12.6
    private var eco = true

    init {
        val dev = ShadowBluetoothDevice.newInstance(endereco)
        shadowOf(dev).setName(nome)
        shadowOf(dev).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val ad = shadowOf(BluetoothAdapter.getDefaultAdapter())
        ad.setEnabled(true)
        ad.setBondedDevices(BluetoothAdapter.getDefaultAdapter().bondedDevices + dev)
        val sock = shadowOf(dev.createRfcommSocketToServiceRecord(BtClassico.SPP))
        thread(isDaemon = true, name = "elm327-simulado") { atender(sock.outputStreamSink, sock.inputStreamFeeder) }
    }

    private fun atender(de: InputStream, para: OutputStream) {
        val cmd = StringBuilder()
        try {
            while (true) {
                val c = de.read()
                if (c < 0) return
                if (c != '\r'.code) { cmd.append(c.toChar()); continue }
                val pedido = cmd.toString().trim().uppercase()
                cmd.setLength(0)
                if (calado) continue
                val antes = if (eco) "$pedido\r" else ""
                para.write((antes + responder(pedido) + "\r\r>").toByteArray())
                para.flush()
            }
        } catch (_: IOException) {
            // o app fechou o enlace ou a thread dele acabou
        }
    }

    private fun responder(c: String): String = when {
        c == "ATZ" -> { eco = true; "\rELM327 v1.5" }
        c == "ATI" -> "ELM327 v1.5"
        c == "ATE0" -> { eco = false; "OK" }
        c in setOf("ATL0", "ATS0", "ATH0", "ATAT1", "ATSP0") -> "OK"
        c == "ATDP" -> "AUTO, ISO 15765-4 (CAN 11/500)"
        c == "ATDPN" -> "A6"
        c == "ATRV" -> String.format(Locale.ROOT, "%.1fV", tensao)
        c == "03" -> codigos(0x43, armazenados)
        c == "07" -> codigos(0x47, pendentes)
        c.length == 4 && c.startsWith("01") -> c.substring(2).toIntOrNull(16)?.let { modo01(it) } ?: "?"
        else -> "?"
    }

    private fun suportados(): Set<Int> = CODIFICAR.filterValues { carro.containsKey(it.first) }.keys + 0x01

    private fun modo01(pid: Int): String {
        val dados = when (pid) {
            0x00, 0x20, 0x40 -> bitmap(pid)
            // MIL aceso quando há código armazenado; bits 0-6: quantos
            0x01 -> intArrayOf((if (armazenados.isEmpty()) 0 else 0x80) or armazenados.size, 0x07, 0xE5, 0x00)
            else -> CODIFICAR[pid]?.let { (campo, cod) -> carro[campo]?.let(cod) }
        } ?: return "NO DATA"
        return hex(intArrayOf(0x41, pid) + dados)
    }

    // bit 7 do 1º byte = base+1; o último bit diz se a faixa seguinte tem PIDs
    private fun bitmap(base: Int): IntArray {
        val sup = suportados()
        val tem = (1..32).map { base + it }.map { p -> p in sup || (p == base + 0x20 && sup.any { it > p }) }
        return IntArray(4) { i -> (0 until 8).fold(0) { a, j -> (a shl 1) or (if (tem[i * 8 + j]) 1 else 0) } }
    }

    // CAN: contagem e pares; acima de 7 bytes vai em quadros ISO-TP "N:" após o tamanho
    private fun codigos(cabeca: Int, lista: List<String>): String {
        val b = intArrayOf(cabeca, lista.size) + lista.flatMap { dtc(it).toList() }
        if (b.size <= 7) return hex(b)
        val partes = listOf(b.copyOf(6)) + b.drop(6).chunked(7).map { IntArray(7) { i -> it.getOrElse(i) { 0 } } }
        return "%03X\r".format(b.size) + partes.mapIndexed { i, p -> "%X:%s".format(i % 16, hex(p)) }.joinToString("\r")
    }

    private fun dtc(s: String) = intArrayOf(
        ("PCBU".indexOf(s[0]) shl 6) or (s[1].digitToInt() shl 4) or s[2].digitToInt(16),
        s.substring(3).toInt(16))

    private fun hex(b: IntArray) = b.joinToString("") { "%02X".format(it) }

    companion object {
        private fun um(v: Double) = intArrayOf(v.roundToInt().coerceIn(0, 255))
        private fun dois(v: Double) = v.roundToInt().coerceIn(0, 0xFFFF).let { intArrayOf(it shr 8, it and 0xFF) }

        /** PID → (campo, valor físico → bytes A, B), como o carro os codifica (SAE J1979). */
        val CODIFICAR: Map<Int, Pair<String, (Double) -> IntArray>> = mapOf(
            0x0C to ("rpm" to { v -> dois(v * 4) }),
            0x0D to ("velocidade" to { v -> um(v) }),
            0x05 to ("temperatura" to { v -> um(v + 40) }),
            0x04 to ("carga" to { v -> um(v * 255 / 100) }),
            0x11 to ("borboleta" to { v -> um(v * 255 / 100) }),
            0x2F to ("combustivel" to { v -> um(v * 255 / 100) }),
            0x21 to ("distanciaMil" to { v -> dois(v) }),
            0x42 to ("bateria" to { v -> dois(v * 1000) }),
            0x46 to ("ambiente" to { v -> um(v + 40) }),
        )
    }
}
