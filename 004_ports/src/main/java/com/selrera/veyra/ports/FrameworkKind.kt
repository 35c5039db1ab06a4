package com.selrera.veyra.ports

/** Kind of a recognized framework. */
enum class FrameworkKind { WEB, DATABASE, RUNTIME, TOOL, EDITOR }
