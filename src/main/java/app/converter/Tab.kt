package app.converter

enum class Tab { CONVERT, DOWNLOAD }
