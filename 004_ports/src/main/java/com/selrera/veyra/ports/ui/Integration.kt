/*
 * Holds a widget identifier string that is visible only in this file.
 */
package com.selrera.veyra.ports.ui

private const val WIDGET_ID = "VeyraPorts.Widget"
