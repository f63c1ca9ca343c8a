/*
 * Performs one replication round trip as JSON over an RPC client, stamping each request with a
 * hybrid logical clock tick and feeding the reply's timestamp back into that clock.
 */
package se.ralrario.tolr

import kotlinx.serialization.json.Json
import se.ralrario.time.HybridLogicalClockSynchronizer

class ServerServerAPIImpl(
    private val rpcClient: RPCClient,
    private val clock: HybridLogicalClockSynchronizer,
) : ServerServerAPI {
    override suspend fun replicateLog(
        remote: RemoteHostname,
        batch: ReplicationBatch,
        target: RemoteHostname?,
    ): Pair<ReplicationBatch, RemoteHostname> {
        val outTimestamp = clock.tick()
        val request = ReplicateLogRequest(
            target = target,
            timestamp = outTimestamp,
            batch = batch,
        )
        val requestJson = Json.encodeToString(ReplicateLogRequest.serializer(), request)
        // A null reply throws IllegalStateException naming the remote instead of being decoded.
        val responseJson = checkNotNull(rpcClient.call(remote, requestJson)) { "no reply from $remote" }
        val response = Json.decodeFromString(ReplicateLogResponse.serializer(), responseJson)
        // Merging the reply timestamp keeps later local ticks ordered after what the remote has
        // seen.
        clock.onReceive(response.timestamp)
        return response.batch to response.target
    }
}
