/*
 * The stream-based part of a Transporte: subclasses open the link and hand over its streams in ent
 * and sai. A daemon thread copies each new ent into a queue, so lerAte can wait with a timeout;
 * the end of the stream, or an error reading it, reaches lerAte as an IOException.
 */
package app.ixrirel.launcher

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

abstract class TransporteFluxo : Transporte {
    @Volatile protected var fechado = false
    @Volatile protected var ent: InputStream? = null
        set(v) {
            field = v
            if (v != null) thread(isDaemon = true, name = "vrum-$tipo") { copiar(v) }
        }
    @Volatile protected var sai: OutputStream? = null

    // bytes lidos de ent; -1 marca o fim do fluxo
    private val fila = LinkedBlockingQueue<Int>()
    @Volatile private var acabou = false

    private fun copiar(i: InputStream) {
        try {
            while (true) { val c = i.read(); if (c < 0) break; fila.put(c) }
        } catch (_: IOException) {}
        fila.put(-1)
    }

    override fun escrever(s: String) {
        val o = sai ?: throw IOException("fechado")
        o.write(s.toByteArray(Charsets.US_ASCII))
        o.flush()
    }

    override fun lerAte(fim: Char, timeoutMs: Long): String {
        val limite = System.currentTimeMillis() + timeoutMs
        val sb = StringBuilder()
        while (true) {
            if (fechado || ent == null) throw IOException("fechado")
            if (acabou) throw IOException("fim do fluxo")
            val c = fila.poll(limite - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw TempoEsgotado("'$fim' não chegou em $timeoutMs ms")
            if (c < 0) acabou = true
            else if (c == fim.code) return sb.toString()
            else sb.append(c.toChar())
        }
    }
}
