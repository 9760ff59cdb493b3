/*
 * Exception that carries only a message string, with no cause passed to the superclass.
 */
package app.converter

class DownloadException(msg: String) : Exception(msg)
