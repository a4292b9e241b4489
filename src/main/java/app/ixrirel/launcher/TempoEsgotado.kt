/*
 * Raised when a Transporte read does not reach its end character within the timeout.
 */
package app.ixrirel.launcher

import java.io.IOException

class TempoEsgotado(msg: String) : IOException(msg)
