/*
 * Names the three kinds of list the hotspot UI shows.
 */
package com.selrera.veyra.hotspots.ui

enum class ListKind { TOP, COUPLING, KNOWLEDGE }
