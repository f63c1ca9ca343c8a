// Stand-in for the maker's se.ralrario.time library, which cannot be had: a hybrid logical clock.
// A timestamp is never behind the wall clock, always above the last one given out, and above every
// remote timestamp received.
package se.ralrario.time

private const val LOGICAL_BITS = 16

class HybridLogicalClockSynchronizer {
    private var latest = 0L

    @Synchronized
    fun tick(): HLCTimestamp {
        latest = maxOf(latest + 1, System.currentTimeMillis() shl LOGICAL_BITS)
        return HLCTimestamp(latest)
    }

    @Synchronized
    fun onReceive(remote: HLCTimestamp) {
        latest = maxOf(latest, remote.value)
    }
}
