package com.torsalio.academy.rpc

/**
 * Wire values for the kind of a turn end. Kept as plain string constants, so a kind this build
 * does not know is still just a string.
 */
object DshTurnEndKinds {
    const val ERROR = "error"
    const val INTERRUPTED = "interrupted"
    const val BLOCKED = "blocked"
    /**
     * Hyphenated on the wire, unlike the other single-word kinds.
     */
    const val MAX_TOKENS = "max-tokens"
    const val COMPLETED = "completed"
    const val ABORTED = "aborted"
}
