/*
 * Exception raised when a required ELM327 setup command does not answer OK.
 */
package app.ixrirel.launcher

class ErroProtocolo(msg: String) : Exception(msg)
