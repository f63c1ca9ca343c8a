package se.ralrario.tolr

import kotlinx.serialization.Serializable

/**
 * A page of log records plus a nullable next timestamp, which is serialized as a string by
 * NodeTimestampAsStringSerializer.
 */
@Serializable
data class LogPage(
    @Serializable(with = NodeTimestampAsStringSerializer::class) val next: NodeTimestamp?,
    val records: List<LogRecord>,
) {
    // Records mapped to null or returned unchanged are left out of the resulting page.
    internal suspend fun mapNotNullRecords(mapping: suspend (LogRecord) -> LogRecord?): LogPage {
        // The mapping may not change a record's nodeTimestamp; if it does, check throws
        // IllegalStateException.
        val mappedRecords = records.mapNotNull { old ->
            mapping(old)?.let { new ->
                check(old.nodeTimestamp == new.nodeTimestamp) { "node timestamp not allowed to change!" }
                new.takeIf { new != old }
            }
        }
        // copy keeps next unchanged, so the page cursor still holds after records are dropped.
        return copy(records = mappedRecords)
    }

    /**
     * The comparison is strict, so with rowId 5 a record whose rowId is 5 is left out and only 6
     * and above count.
     */
    internal fun listTimestampsAppendedAfter(rowId: Long) =
        records.filter { it.rowId > rowId }.map { it.nodeTimestamp }
}
