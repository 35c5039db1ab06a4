package com.selrera.veyra.devicelab.ui

import com.selrera.veyra.devicelab.Device
import com.selrera.veyra.devicelab.DeviceState

/** Immutable view of what Device Lab last observed. */
data class LabSnapshot(
    val adbPath: String?,
    val devices: List<Device>,
    val selected: Device?,
    val state: DeviceState?,
    val changed: Boolean,
)
