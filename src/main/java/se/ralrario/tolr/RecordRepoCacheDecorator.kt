/*
 * Wraps another LogRecordRepo and remembers only the latest countNodeRecordsAfter result, keyed by
 * node and timestamp. Every other call is forwarded unchanged. Inserts through insert, or
 * insertIfMissing calls that add rows, clear the memo after the inner write returns, so the next
 * count queries again.
 */
package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp

/**
 * Decorator for [LogRecordRepo] that caches the latest result of [countNodeRecordsAfter].
 *
 * The cached count is invalidated whenever records are inserted.
 *
 */
class RecordRepoCacheDecorator(
    private val inner: LogRecordRepo,
) : LogRecordRepo {

    /**
     * Volatile makes a triple written on one thread visible to others. The triple is replaced
     * whole, so its node, timestamp and count always belong together.
     */
    @Volatile
    private var cachedNodeCount: Triple<NodeId, HLCTimestamp, Int>? = null

    override suspend fun countNodeRecordsAfter(filter: NodeId, after: HLCTimestamp): Int {
        val cached = cachedNodeCount
        // Example: counting (n1, t5) stores (n1, t5, 3). A repeat of (n1, t5) returns 3 without
        // calling inner, while (n1, t6) queries inner and replaces the entry.
        if (cached != null && filter == cached.first && after == cached.second) {
            return cached.third
        }

        val result = inner.countNodeRecordsAfter(filter, after)
        cachedNodeCount = Triple(filter, after, result)
        return result
    }

    override suspend fun insert(records: List<LogRecord>) {
        inner.insert(records)
        // Cleared only after the inner insert returns, so an exception from inner leaves the memo
        // in place.
        cachedNodeCount = null
    }

    override suspend fun insertIfMissing(records: List<LogRecord>): Int {
        val rowsAffected = inner.insertIfMissing(records)

        // If any records were actually inserted, invalidate the cache
        if (rowsAffected > 0) {
            cachedNodeCount = null
        }

        return rowsAffected
    }

    /**
     * Exposes the inner repo's own channel, so subscribers see every insert made through inner.
     */
    override val insertChannel: FanoutReceiveChannel
        get() = inner.insertChannel


    // Delegate all other methods directly to the inner repo
    override suspend fun listByTypeLaterThan(
        pattern: RecordTypePattern,
        since: NodeTimestamp,
    ): LogPage {
        return inner.listByTypeLaterThan(pattern, since)
    }

    override suspend fun listLatestPerNodeTimestamps(): Map<NodeId, HLCTimestamp> {
        return inner.listLatestPerNodeTimestamps()
    }

    override suspend fun contains(nodeTimestamp: NodeTimestamp): Boolean {
        return inner.contains(nodeTimestamp)
    }

    override suspend fun findByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord? {
        return inner.findByTimestamp(nodeTimestamp)
    }

    override suspend fun getLargestRowId(): Long {
        return inner.getLargestRowId()
    }

    override suspend fun getLeafTimestamps(): Set<NodeTimestamp> {
        return inner.getLeafTimestamps()
    }

    override suspend fun listLaterThanNodeTimestamps(timestamps: Map<NodeId, HLCTimestamp>): List<LogRecord> {
        return inner.listLaterThanNodeTimestamps(timestamps)
    }

    override suspend fun update(records: List<LogRecord>) {
        inner.update(records)
    }
}
