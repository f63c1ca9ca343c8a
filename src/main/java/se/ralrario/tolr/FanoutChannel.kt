package se.ralrario.tolr

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Capacity is per receiver; one full receiver stalls send for all others.
 */
class FanoutChannel(private val capacity: Int = 100) : FanoutReceiveChannel, FanoutSendChannel {
    private val receivers = mutableSetOf<Pair<Channel<LogRecord>, RecordTypePattern>>()

    override fun startReceiving(filter: RecordTypePattern): ReceiveChannel<LogRecord> {
        // SUSPEND makes a slow receiver slow the sender instead of dropping records.
        val channel = Channel<LogRecord>(capacity, BufferOverflow.SUSPEND)
        synchronized(receivers) {
            receivers.add(channel to filter)
        }
        return channel
    }

    override fun stopReceiving(channel: ReceiveChannel<LogRecord>) {
        synchronized(receivers) {
            // Remove every pair whose channel is the very same instance as the given one
            receivers.removeAll { it.first === channel }
        }
        // Cancelled after removal, so later snapshots no longer include it.
        channel.cancel()
    }

    override suspend fun send(record: LogRecord) {
        // Copy the receivers within a synchronized block to avoid concurrently manipulating the set during
        // iteration later.
        val receiversSnapshotCopy =
            synchronized(receivers) {
                receivers.toSet()
            }

        // With no receivers the record is simply dropped.
        if (receiversSnapshotCopy.isEmpty()) {
            return
        }

        fanout(receiversSnapshotCopy, record)
    }

    override suspend fun send(records: Collection<LogRecord>) {
        if (records.isEmpty()) {
            return
        }

        // Reuse the same copy of receivers for the full collection of records
        val receiversSnapshotCopy =
            synchronized(receivers) {
                receivers.toSet()
            }

        if (receiversSnapshotCopy.isEmpty()) {
            return
        }

        // Records go out in order, each to every matching receiver before the next.
        for (record in records) {
            fanout(receiversSnapshotCopy, record)
        }
    }

    private suspend fun fanout(
        receivers: Set<Pair<Channel<LogRecord>, RecordTypePattern>>,
        record: LogRecord,
    ) {
        receivers.forEach { (channel, filter) ->
            if (filter.matches(record.type)) {
                // Each receiveChannel can backpressure here
                try {
                    channel.send(record)
                } catch (e: CancellationException) {
                    // A receiver stopped after the snapshot is skipped, unless the sender itself
                    // was cancelled.
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }
}
