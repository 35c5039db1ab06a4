/*
 * Three-way verdict whose declared order is GOOD, BAD, then OK.
 */
package com.selrera.veyra.aura

enum class Verdict { GOOD, BAD, OK }
