/*
 * Defines the replication contract plus two helpers that compare per-node latest HLC timestamps
 * between local and remote views to decide what is missing on either side.
 */
package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp

interface LogReplicator {
    suspend fun startReplicating()

    suspend fun triggerReplication()

    suspend fun triggerReplicationFor(remote: RemoteHostname): Boolean

    suspend fun handleIncomingBatch(batch: ReplicationBatch): ReplicationBatch

    suspend fun uploadQueueCount(): Int
}

internal val DEFAULT_RETRY_POLICY = RetryPolicy.IMMEDIATE

/**
 * True when the remote lists a node unknown locally or a later timestamp, e.g. remote {a:5}
 * against local {a:3} gives true.
 */
fun anyLocallyMissingRecords(latestLocally: Map<NodeId, HLCTimestamp>, latestRemotely: Map<NodeId, HLCTimestamp>) =
    latestRemotely.any { (nodeId, remoteTS) ->
        val localTS = latestLocally[nodeId]
        localTS == null || remoteTS > localTS
    }

fun getLatestRemoteTimestampsOfRemotelyMissingRecords(
    latestLocally: Map<NodeId, HLCTimestamp>,
    latestRemotely: Map<NodeId, HLCTimestamp>
): Map<NodeId, HLCTimestamp> {
    val laterLocalTimestamps = latestLocally.filter { (nodeId, localTS) ->
        val remoteTS = latestRemotely[nodeId]
        remoteTS == null || localTS > remoteTS
    }

    // Nodes where local is ahead map to the remote's latest timestamp, or HLCTimestamp.initial if
    // the remote lacks them; an empty local map yields empty.
    return laterLocalTimestamps
        .mapValues { (nodeId, _) -> latestRemotely[nodeId] ?: HLCTimestamp.initial }
}
