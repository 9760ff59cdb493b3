/*
 * Ffmpeg.run throws this with "Cancelado" on cancellation, or with ffmpeg's last output line on a
 * non-zero exit.
 */
package app.converter

class ConvertException(msg: String) : Exception(msg)
