package com.selrera.veyra.devicelab

/** A snapshot of the device settings the lab shows and toggles. */
data class DeviceState(
    val sdk: Int,
    val release: String,
    val theme: Theme,
    val fontScale: Float,
    val physicalDensity: Int,
    val density: Int,
    val animationScale: Float,
    val layoutBounds: Boolean,
    val showTaps: Boolean,
    val forceRtl: Boolean,
    val airplane: Boolean,
)
