/*
 * Holds the app's version name as a compile-time constant.
 */
package app.ixrirel.launcher

/** Nome da versão do app. */
object BuildConfigVersao {
    const val NOME = "0.1"
}
