/*
 * Sends a batch to a remote host and returns the reply batch with a hostname.
 */
package se.ralrario.tolr

interface ServerServerAPI {
    suspend fun replicateLog(remote: RemoteHostname, batch: ReplicationBatch, target: RemoteHostname?): Pair<ReplicationBatch, RemoteHostname>
}
