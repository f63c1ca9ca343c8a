/*
 * Serializable response with the same fields as the request, except that its target host cannot be
 * null.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import se.ralrario.time.HLCTimestamp

@Serializable
public data class ReplicateLogResponse(
    val target: RemoteHostname,
    val timestamp: HLCTimestamp,
    val batch: ReplicationBatch,
)
