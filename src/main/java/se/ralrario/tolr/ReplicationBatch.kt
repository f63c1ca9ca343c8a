/*
 * Serializable payload pairing each node's latest timestamp with the log records exchanged during
 * replication.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import se.ralrario.time.HLCTimestamp

@Serializable
data class ReplicationBatch(
    val latestTimestamps: Map<NodeId, HLCTimestamp>,
    val records: List<LogRecord>
)
