/*
 * Plain enum of five states carrying no data; IDLE is declared first.
 */
package com.selrera.veyra.hotspots

enum class Status { IDLE, SCANNING, READY, NO_GIT, FAILED }
