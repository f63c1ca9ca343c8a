/*
 * Defines a serializable log entry made of a node timestamp, its parent timestamps, a type and a
 * payload. Its size is checked against a page size before use. The row id is transient and is left
 * out of equality and hashing, so two records that differ only in row id are equal.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class LogRecord(
    @Serializable(with = NodeTimestampAsStringSerializer::class)
    val nodeTimestamp: NodeTimestamp,
    val parents: Set<@Serializable(with = NodeTimestampAsStringSerializer::class) NodeTimestamp>,
    val type: RecordType,
    val payload: RecordPayload,
    /**
     * Row id of the record. Not serialized and not part of equality; defaults to 0.
     */
    @Transient
    internal val rowId: Long = 0L,
) {
    val timestamp get() = nodeTimestamp.timestamp
    val nodeId get() = nodeTimestamp.nodeId

    /**
     * Sums the node timestamp's size, each parent's size and the character lengths of the type and
     * payload values; for example, a type "ab" and a payload "xyz" add 5 to the timestamp sizes.
     */
    internal val size
        get() =
            nodeTimestamp.size +
                parents.sumOf(NodeTimestamp::size) +
                type.value.length +
                payload.value.length

    /**
     * Throws IllegalArgumentException when the size exceeds the page size, and a size equal to the
     * page size passes. It returns the same record so the call can be chained.
     */
    internal fun requireFitInto(pageSize: PageSize): LogRecord {
        require(size <= pageSize.value) {
            "log record size '$size' must be <= page size '$pageSize'"
        }
        return this
    }

    // rowId is left out of equality and hashing.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LogRecord

        if (nodeTimestamp != other.nodeTimestamp) return false
        if (parents != other.parents) return false
        if (type != other.type) return false
        if (payload != other.payload) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nodeTimestamp.hashCode()
        result = 31 * result + parents.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + payload.hashCode()
        return result
    }
}
