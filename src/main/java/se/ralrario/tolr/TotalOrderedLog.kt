/*
 * Declares the operations of the replicated, totally ordered record log: handling raw RPC
 * messages, appending and finding records, waiting for one, building filtered projections, driving
 * replication, counting queued uploads and rewriting stored history.
 */
package se.ralrario.tolr

interface TotalOrderedLog {
    suspend fun handleRPCMessage(inData: String): String
    suspend fun startReplicating(): Boolean
    /**
     * Parent timestamps default to an empty set, so appending without parents needs no argument.
     */
    suspend fun appendRecords(recordData: Collection<Pair<RecordType, RecordPayload>>, parentNodeTimestamps: Set<NodeTimestamp> = emptySet()): List<LogRecord>
    suspend fun awaitRecord(nodeTimestamp: NodeTimestamp)

    fun <T> project(
        id: ProjectionId,
        filter: RecordTypePattern,
        initial: T,
        step: suspend (projector: ProjectionContext, acc: T, record: LogRecord) -> T,
    ): Projection<T>

    suspend fun triggerReplication()
    suspend fun listRecordsByTypeLaterThan(
        pattern: RecordTypePattern,
        since: NodeTimestamp
    ): LogPage
    suspend fun findRecordByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord?
    suspend fun uploadQueueCount(): Int
    suspend fun rewriteHistory(mapping: suspend (LogRecord) -> LogRecord?)
}
