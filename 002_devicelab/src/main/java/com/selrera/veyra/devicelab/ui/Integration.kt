package com.selrera.veyra.devicelab.ui

/** The tool window id — the anchor [ShowDeviceLabAction] activates. */
const val TOOL_WINDOW_ID = "Device Lab"
