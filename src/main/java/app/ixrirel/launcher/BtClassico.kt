/*
 * Opens an RFCOMM connection to the device at the given address by trying three socket factories
 * in order: secure with the SPP UUID, insecure with the same UUID, then channel 1 through a
 * reflected createRfcommSocket call. The first socket that connects supplies the inherited input
 * and output streams. Each failed socket is closed and its error kept for the final exception.
 * fechar sets the inherited closed flag, which abrir checks before each attempt and after storing
 * its socket.
 */
package app.ixrirel.launcher

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.util.UUID

/**
 * Bluetooth Clássico (SPP / RFCOMM) para ELM327, pelo endereço MAC. Tenta o socket seguro,
 * depois o inseguro e, por fim, o canal 1 por reflexão.
 */
class BtClassico(private val endereco: String) : TransporteFluxo() {
    override val tipo = "bt-classico"
    @Volatile private var sock: BluetoothSocket? = null

    override fun abrir() {
        val ad = BluetoothAdapter.getDefaultAdapter() ?: throw java.io.IOException("sem bluetooth")
        val dev = ad.getRemoteDevice(endereco)
        runCatching { ad.cancelDiscovery() }
        var ultimo: Exception? = null
        val fabricas: List<() -> BluetoothSocket> = listOf(
            { dev.createRfcommSocketToServiceRecord(SPP) },
            { dev.createInsecureRfcommSocketToServiceRecord(SPP) },
            { dev.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(dev, 1) as BluetoothSocket },
        )
        for (fab in fabricas) {
            if (fechado) throw java.io.IOException("fechado")
            val s = try { fab() } catch (e: Exception) { ultimo = e; continue }
            try {
                // Stored before connect so that fechar, called from another thread, can close this
                // socket and abort a blocking connect; checked again in case fechar ran just before.
                sock = s
                if (fechado) throw java.io.IOException("fechado")
                s.connect()
                ent = s.inputStream
                sai = s.outputStream
                return
            } catch (e: Exception) { ultimo = e; runCatching { s.close() }; sock = null }
        }
        throw java.io.IOException("não conectou: ${ultimo?.message}", ultimo)
    }

    override fun fechar() { fechado = true; runCatching { sock?.close() }; sock = null; ent = null; sai = null }

    companion object { val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") }
}
