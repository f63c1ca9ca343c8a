/*
 * Handles one JSON replication request. It decodes the request and merges the sender's timestamp
 * into the hybrid logical clock. It then either applies the batch locally or forwards it to the
 * target host. The resulting batch goes back as JSON, stamped with a fresh clock tick.
 */
package se.ralrario.tolr

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import se.ralrario.time.HybridLogicalClockSynchronizer

class RPCServerImpl(
    private val logReplicator: LogReplicator,
    private val clock: HybridLogicalClockSynchronizer,
    private val serverServerAPI: ServerServerAPI,
    private val configurationProvider: ConfigurationProvider,
) : RPCServer {
    override suspend fun handle(inData: String): String {
        val request = Json.decodeFromString<ReplicateLogRequest>(inData)

        // Merging the remote timestamp before tick() orders the response timestamp after the
        // request's.
        clock.onReceive(request.timestamp)


        val (outBatch, remoteHostname) = handleRequest(request)

        val response = ReplicateLogResponse(
            target = remoteHostname,
            timestamp = clock.tick(),
            batch = outBatch,
        )

        return Json.encodeToString(response)
    }

    private suspend fun handleRequest(request: ReplicateLogRequest): Pair<ReplicationBatch, RemoteHostname> {
        val configuration = configurationProvider.getConfiguration()
        val locallyExposedHostname = configuration.locallyExposedHostname

        // A null target means the request is addressed to whichever host received it.
        return if (request.target == null || request.target == locallyExposedHostname) {
            val outBatch = logReplicator.handleIncomingBatch(request.batch)
            outBatch to locallyExposedHostname
        } else {
            // The forwarded host's reply batch and hostname become this response's batch and
            // target.
            serverServerAPI.replicateLog(request.target, request.batch, request.target)
        }
    }
}
