package com.selrera.veyra.hotspots

/** Period presets: months back from now; 0 = all history. */
val PERIODS = listOf(
    1 to "Last month",
    3 to "Last 3 months",
    6 to "Last 6 months",
    12 to "Last year",
    24 to "Last 2 years",
    0 to "All history",
)
