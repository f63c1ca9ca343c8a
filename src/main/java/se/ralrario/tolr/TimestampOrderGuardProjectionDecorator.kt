/*
 * Wraps a projection whose values carry a NodeTimestamp, returns only the value part, and never
 * lets the result fall back to a value with an older timestamp than the highest seen.
 */
package se.ralrario.tolr

class TimestampOrderGuardProjectionDecorator<T>(
    private val inner: Projection<Pair<NodeTimestamp, T>>,
    initial: T
) : Projection<T> {
    @Volatile
    private var highestTimestampValue: Pair<NodeTimestamp, T> = NodeTimestamp.initial to initial

    override suspend fun value(): T {
        val nextValue = inner.value()

        return synchronized(this) {
            // An older tag returns the stored value, and an equal or newer one replaces it. With
            // tags 5 and then 3, both calls return the value from 5.
            if (nextValue.first < highestTimestampValue.first) {
                highestTimestampValue.second
            } else {
                highestTimestampValue = nextValue
                nextValue.second
            }
        }
    }
}
