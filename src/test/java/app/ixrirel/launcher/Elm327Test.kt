/*
 * Tests Elm327 against Roteiro, a Transporte that answers each command from a map keyed by the
 * last write and times out when the map has no answer. The tests check three things: commands
 * outside the allowed set are refused before anything is written, iniciar needs OK on ATSP0 but
 * tolerates other settings failing and takes the version from ATI, and an ATZ with no reply is
 * sent a second time.
 */
package app.ixrirel.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class Elm327Test {
    /** Responde a cada comando pelo roteiro; sem resposta, o tempo esgota. */
    private class Roteiro(val respostas: Map<String, String>) : Transporte {
        val escritos = ArrayList<String>()
        override val tipo = "roteiro"
        override fun abrir() {}
        override fun fechar() {}
        override fun escrever(s: String) { escritos += s }
        /**
         * The key is the last write with its trailing carriage return trimmed, so each reply
         * depends only on the most recent command.
         */
        override fun lerAte(fim: Char, timeoutMs: Long) =
            respostas[escritos.last().trim()] ?: throw TempoEsgotado(escritos.last())
    }

    private val ok = listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATAT1", "ATSP0").associateWith { "OK\r\r" }

    @Test fun soComandosPermitidos() {
        val t = Roteiro(mapOf("ATZ" to "ELM327 v2.1"))
        val elm = Elm327(t)
        assertThrows(IllegalArgumentException::class.java) { elm.cmd("ATMA") }
        assertThrows(IllegalArgumentException::class.java) { elm.cmd("0100; ATZ") }
        assertTrue(t.escritos.isEmpty())
        // " atz" is accepted and written as "ATZ\r", so input is trimmed and upper-cased and a
        // carriage return is appended.
        assertEquals("ELM327 v2.1", elm.cmd(" atz"))
        assertEquals(listOf("ATZ\r"), t.escritos)
    }

    @Test fun iniciarFalhaSemOkNoAjuste() {
        val t = Roteiro(ok + mapOf("ATZ" to "\rELM327 v1.5", "ATSP0" to "?\r\r"))
        assertThrows(ErroProtocolo::class.java) { Elm327(t).iniciar() }
        // ATL0..ATAT1 podem falhar; a versão vem do ATI quando o ATZ não a traz
        val semAtl = Roteiro(ok + mapOf("ATZ" to "OK", "ATI" to "ELM327 v2.2", "ATL0" to "?"))
        assertEquals("ELM327 v2.2", Elm327(semAtl).iniciar())
    }

    @Test fun atzSemRespostaTentaUmaVezMais() {
        val t = Roteiro(ok)
        assertThrows(TempoEsgotado::class.java) { Elm327(t).iniciar() }
        assertEquals(listOf("ATZ\r", "ATZ\r"), t.escritos)
    }
}
