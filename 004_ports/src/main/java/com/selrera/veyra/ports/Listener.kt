package com.selrera.veyra.ports

/** A listening socket: a local port held by a pid. */
data class Listener(val port: Int, val address: String, val pid: Long)
