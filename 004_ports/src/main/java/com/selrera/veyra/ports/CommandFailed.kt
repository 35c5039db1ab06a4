package com.selrera.veyra.ports

/** A command ended unsuccessfully. */
class CommandFailed(message: String) : Exception(message)
