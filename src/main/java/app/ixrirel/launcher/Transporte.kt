/*
 * A byte link to an OBD adapter that Elm327 talks through: it writes commands and reads replies
 * up to an end character within a timeout.
 */
package app.ixrirel.launcher

import java.io.IOException

/** Um enlace com o adaptador OBD. */
interface Transporte {
    val tipo: String

    @Throws(IOException::class)
    fun abrir()

    fun fechar()

    @Throws(IOException::class)
    fun escrever(s: String)

    /** Lê até `fim` chegar e devolve o texto lido, sem `fim`; TempoEsgotado se o tempo acabar. */
    @Throws(IOException::class)
    fun lerAte(fim: Char, timeoutMs: Long): String
}
