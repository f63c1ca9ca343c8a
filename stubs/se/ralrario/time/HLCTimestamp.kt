// Stand-in for the maker's se.ralrario.time library, which cannot be had: a hybrid logical clock
// timestamp, the wall clock's milliseconds in the high bits and a logical counter in the low 16.
package se.ralrario.time

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class HLCTimestamp(val value: Long) : Comparable<HLCTimestamp> {
    override fun compareTo(other: HLCTimestamp) = value.compareTo(other.value)

    override fun toString() = value.toString()

    companion object {
        val initial = HLCTimestamp(0L)
    }
}
