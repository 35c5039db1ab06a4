/*
 * Names the fifteen fixed move kinds, and each constant's ordinal follows its declared order.
 */
package com.selrera.veyra.aura

enum class MoveId {
    /**
     * CLEARED_ERRORS is declared first, so its ordinal is zero.
     */
    CLEARED_ERRORS,
    CLEAN_SAVE,
    COMMIT,
    GOOD_COMMIT_MESSAGE,
    BAD_COMMIT_MESSAGE,
    TESTS_PASSED,
    TESTS_FAILED,
    BUILD_PASSED,
    BUILD_FAILED,
    FORCE_PUSH,
    DELETED_LINES,
    LOCKED_IN,
    NIGHT_OWL,
    DEBUGGER_LEFT,
    STREAK,
}
