/*
 * Serializable request carrying an optional target host, a hybrid logical clock timestamp and a
 * replication batch.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import se.ralrario.time.HLCTimestamp

@Serializable
public data class ReplicateLogRequest(
    val target: RemoteHostname?,
    val timestamp: HLCTimestamp,
    val batch: ReplicationBatch,
)
