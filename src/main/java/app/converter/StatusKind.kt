package app.converter

enum class StatusKind { IDLE, RUN, OK, ERR }
