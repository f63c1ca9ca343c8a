package se.ralrario.tolr

private enum class RetryPolicy {
    IMMEDIATE,
    SCHEDULED,
    NO_RETRY,
}
