/*
 * Three retry modes: immediate, scheduled, or no retry at all.
 */
package se.ralrario.tolr

internal enum class RetryPolicy {
    IMMEDIATE,
    SCHEDULED,
    NO_RETRY,
}
