package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp

/**
 * A repository for [LogRecord]s.
 *
 */
interface LogRecordRepo {
    /**
     * A channel that signals inserts.
     *
     */
    val insertChannel: FanoutReceiveChannel

    suspend fun insert(records: List<LogRecord>)

    /**
     * Get the largest Rowid.
     */
    suspend fun getLargestRowId(): Long

    /**
     * List leaf timestamps.
     *
     * A leaf is a [LogRecord] with no other [LogRecord] claiming them as parent.
     */
    suspend fun getLeafTimestamps(): Set<NodeTimestamp>

    /**
     * Keyed by node, so the result holds at most one timestamp per node.
     */
    suspend fun listLatestPerNodeTimestamps(): Map<NodeId, HLCTimestamp>

    /**
     * Paging contract relied on by listByType: a page's next is the cursor for the following call,
     * and a null next ends paging.
     */
    suspend fun listByTypeLaterThan(
        pattern: RecordTypePattern,
        since: NodeTimestamp,
    ): LogPage

    suspend fun insertIfMissing(records: List<LogRecord>): Int

    /**
     * List records later than the given per-node timestamps.
     *
     */
    suspend fun listLaterThanNodeTimestamps(timestamps: Map<NodeId, HLCTimestamp>): List<LogRecord>

    /**
     * Find a record by its timestamp.
     *
     */
    suspend fun findByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord?

    /**
     * Count the number of records matching [filter] after [after].
     */
    suspend fun countNodeRecordsAfter(
        filter: String,
        after: HLCTimestamp,
    ): Int

    suspend fun update(records: List<LogRecord>)

    /**
     * Does the log contain the given timestamp.
     */
    suspend fun contains(nodeTimestamp: NodeTimestamp): Boolean
}
