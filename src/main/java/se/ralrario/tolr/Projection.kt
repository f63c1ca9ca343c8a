package se.ralrario.tolr

interface Projection<T> {
    /**
     * Suspending, so it can only be called from a coroutine.
     */
    suspend fun value(): T
}
