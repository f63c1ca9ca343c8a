package se.ralrario.tolr

/**
 * Start replicating the log with [remote] from the given [batch].
 */
public suspend fun ServerServerAPI.replicateLogInitial(
    remote: RemoteHostname,
    batch: ReplicationBatch
): Pair<ReplicationBatch, RemoteHostname> =
    this.replicateLog(remote, batch, null)
