package se.ralrario.tolr

interface LogReplicator {
    suspend fun startReplicating()

    suspend fun triggerReplication()

    suspend fun triggerReplicationFor(remote: RemoteHostname): Boolean

    /**
     * Takes a batch sent by a peer and returns the batch to send back.
     */
    suspend fun handleIncomingBatch(batch: ReplicationBatch): ReplicationBatch

    suspend fun uploadQueueCount(): Int
}
