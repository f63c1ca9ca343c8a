/*
 * Pairs an HLC timestamp with a node id, ordering by timestamp and then by node id, and prints and
 * parses the text form "timestamp.nodeId".
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import se.ralrario.time.HLCTimestamp

@Serializable(with = NodeTimestampAsStringSerializer::class)
data class NodeTimestamp internal constructor(val timestamp: HLCTimestamp, val nodeId: NodeId) :
    Comparable<NodeTimestamp> {
    companion object {
        val initial: NodeTimestamp = NodeTimestamp(HLCTimestamp.initial, NodeId.zero)

        fun fromString(s: String): NodeTimestamp {
            // Splitting only at the first dot keeps any dots inside the node id, so "5.a.b" yields
            // 5 and "a.b".
            val split = s.split('.', limit = 2)
            require(split.size == 2) { "invalid node timestamp string format: $s" }
            return NodeTimestamp(HLCTimestamp(split[0].toLong()), NodeId(split[1]))
        }
    }

    /**
     * Counts the timestamp as one Long plus one unit per node id character.
     */
    internal val size: Int get() = Long.SIZE_BYTES + nodeId.value.length

    override fun compareTo(other: NodeTimestamp): Int {
        val compareTimestamp = timestamp.compareTo(other.timestamp)
        if (compareTimestamp != 0) return compareTimestamp
        return nodeId.compareTo(other.nodeId)
    }

    override fun toString(): String {
        return "${timestamp}.${nodeId}"
    }
}
