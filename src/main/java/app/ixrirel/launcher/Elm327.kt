/*
 * Sends ELM327 commands through a Transporte and reads each reply up to the '>' prompt, refusing
 * any command that does not match PERMITIDOS. iniciar resets the adapter, stores its version and
 * applies the setup commands, of which only ATE0 and ATSP0 must answer OK. The query methods build
 * on the same cmd call.
 */
package app.ixrirel.launcher

import java.io.IOException

/** Fala com um ELM327 por um Transporte. Só comandos da allowlist. */
class Elm327(private val t: Transporte) {

    var versao: String? = null
        private set

    /** Envia "cmd\r" e lê até o '>' (prompt): é o fim da resposta do ELM. */
    @Throws(IOException::class)
    fun cmd(c: String, timeoutMs: Long = 1500): String {
        val limpo = c.trim().uppercase()
        // Input is trimmed and uppercased first, so " atz" passes; a rejected command throws
        // IllegalArgumentException before anything is written.
        require(PERMITIDOS.matches(limpo)) { "comando proibido: $c" }
        t.escrever("$limpo\r")
        return t.lerAte('>', timeoutMs)
    }

    /** Sequência de inicialização. Retorna a versão do ELM (ou null). */
    @Throws(ErroProtocolo::class, IOException::class)
    fun iniciar(): String? {
        // A timed-out reset is retried once; a second timeout propagates.
        var r = try { cmd("ATZ", 3000) } catch (_: TempoEsgotado) { cmd("ATZ", 3000) }
        versao = Obd2.versao(r) ?: Obd2.versao(runCatching { cmd("ATI") }.getOrDefault(""))

        for (c in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATAT1", "ATSP0")) {
            r = cmd(c)
            if (!Obd2.linhas(r).any { it.endsWith("OK") } && c in setOf("ATE0", "ATSP0"))
                throw ErroProtocolo("$c → ${r.trim()}")
        }
        return versao
    }

    /** Envia 0100; se o tempo esgotar, tenta mais uma vez. */
    @Throws(IOException::class)
    fun consultarCarro(): String = try {
        cmd("0100", 15_000)
    } catch (_: TempoEsgotado) {
        cmd("0100", 15_000)
    }

    companion object {
        // Comandos aceitos por cmd().
        val PERMITIDOS =
            Regex("""^(AT(Z|I|E0|L0|S0|H0|AT1|SP0|DPN?|RV)|01[0-9A-F]{2}1?|03|07)$""")
    }

    /** Protocolo pelo ATDP; se não vier, "protocolo N" pelo ATDPN. Null se nenhum responder. */
    fun protocolo(): String? = runCatching { Obd2.protocolo(cmd("ATDP")) }.getOrNull()
        ?: runCatching { Obd2.linhas(cmd("ATDPN")).firstOrNull()?.removePrefix("A")?.let { "protocolo $it" } }.getOrNull()
}
