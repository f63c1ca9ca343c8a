/*
 * Wraps another LogRecordRepo so that write calls with an empty record list never reach it, while
 * every read and the insert channel pass straight through. Callers may therefore hand it empty
 * lists without checking first.
 */
package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp

class SkipEmptyWritesRecordRepoDecorator(private val inner: LogRecordRepo) : LogRecordRepo {

    /**
     * An empty list is dropped without calling the inner repo and without error.
     */
    override suspend fun insert(records: List<LogRecord>) {
        if (records.isNotEmpty()) {
            inner.insert(records)
        }
    }

    override suspend fun insertIfMissing(records: List<LogRecord>): Int {
        // Empty input reports 0 inserted without touching the inner repo; otherwise the inner
        // count is returned unchanged.
        return if (records.isNotEmpty()) inner.insertIfMissing(records) else 0
    }

    override suspend fun update(records: List<LogRecord>) {
        if (records.isNotEmpty()) {
            inner.update(records)
        }
    }

    /**
     * The getter forwards on every access, so it always yields the inner repo's current channel.
     */
    override val insertChannel get() = inner.insertChannel

    override suspend fun listByTypeLaterThan(
        pattern: RecordTypePattern,
        since: NodeTimestamp
    ): LogPage = inner.listByTypeLaterThan(pattern, since)

    override suspend fun listLatestPerNodeTimestamps(): Map<NodeId, HLCTimestamp> = inner.listLatestPerNodeTimestamps()

    override suspend fun contains(nodeTimestamp: NodeTimestamp): Boolean = inner.contains(nodeTimestamp)

    override suspend fun findByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord? = inner.findByTimestamp(nodeTimestamp)

    override suspend fun getLargestRowId(): Long = inner.getLargestRowId()

    override suspend fun getLeafTimestamps(): Set<NodeTimestamp> {
        return inner.getLeafTimestamps()
    }

    override suspend fun countNodeRecordsAfter(filter: NodeId, after: HLCTimestamp): Int {
        return inner.countNodeRecordsAfter(filter, after)
    }

    override suspend fun listLaterThanNodeTimestamps(timestamps: Map<NodeId, HLCTimestamp>): List<LogRecord> {
        return inner.listLaterThanNodeTimestamps(timestamps)
    }

}
