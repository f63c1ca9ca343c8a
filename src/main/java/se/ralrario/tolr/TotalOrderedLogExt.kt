package se.ralrario.tolr

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * List the records matching the given type pattern, page by page.
 */
public fun TotalOrderedLog.listRecordsByType(pattern: RecordTypePattern): Flow<LogRecord> =
    flow {
        // Paging begins at the initial timestamp, before any real record.
        var since = NodeTimestamp.initial
        while (true) {
            val page = listRecordsByTypeLaterThan(pattern, since)
            page.records.forEach { emit(it) }
            // A null next marks the last page and ends the flow; otherwise the following request
            // asks for records later than it.
            since = page.next ?: break
        }
    }

/**
 * Append a single record with the given type and payload.
 */
public suspend fun TotalOrderedLog.appendRecord(
    type: RecordType,
    payload: RecordPayload,
    parentNodeTimestamps: Set<NodeTimestamp> = emptySet(),
): LogRecord =
    appendRecords(listOf(type to payload), parentNodeTimestamps).single()

/**
 * Build a projection of the log.
 *
 * @param id the id of the projection
 * @param filter the type pattern of the projection
 * @param initial the initial state of the projection
 * @param step the function to apply to the state of the projection for each matching record
 */
public fun <T> TotalOrderedLog.project(
    id: ProjectionId,
    filter: RecordTypePattern,
    initial: T,
    step: suspend (T, LogRecord) -> T
): Projection<T> {
    // Adapts the step to the context-aware form, ignoring the context.
    suspend fun stepV2(c: ProjectionContext, t: T, r: LogRecord): T = step(t, r)
    // Resolves to the overload taking a context-aware step.
    return project(id, filter, initial, ::stepV2)
}
