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
        target: String?,
    ): Pair<ReplicationBatch, RemoteHostname> {
        val outTimestamp = clock.tick()
        val request = ReplicateLogRequest(
            source = target,
            timestamp = outTimestamp,
            batch = batch,
        )
        val requestJson = Json.encodeToString(ReplicateLogRequest.serializer(), request)
        val responseJson = rpcClient.call(remote, requestJson)
        val response = Json.decodeFromString(ReplicateLogResponse.serializer(), responseJson)
        clock.onReceive(response.timestamp)
        return response.batch to response.target
    }
}
