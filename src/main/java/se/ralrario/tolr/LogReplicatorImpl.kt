/*
 * Keeps this node's log in sync with each configured remote by exchanging per-node latest
 * timestamps and the records the other side lacks. Each remote gets a one-slot trigger channel,
 * which is built lazily from configuration and then cached. One coroutine per remote drains that
 * channel, so runs against the same remote never overlap. Triggers come from explicit calls, from
 * a jittered heartbeat that starts after one awaited pass over all remotes, from scheduled
 * retries, and from a post-commit hook when an incoming batch inserts records. The outgoing side
 * loops request and reply until neither side misses records, and checkpoints how far local-node
 * records were uploaded, which uploadQueueCount reads back.
 */
package se.ralrario.tolr

import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import se.ralrario.datascope.DataScope
import se.ralrario.time.HLCTimestamp

/**
 * Triggers are only consumed after startReplicating has launched the loops; before that, trySend
 * just fills each channel's single slot.
 */
class LogReplicatorImpl(
    private val coroutineScope: CoroutineScope,
    private val recordRepo: LogRecordRepo,
    private val serverServerAPI: ServerServerAPI,
    private val logger: Logger,
    private val dataScope: DataScope,
    private val configurationProvider: ConfigurationProvider,
    private val replicationStateRepo: ReplicationStateRepo
) : LogReplicator {

    /**
     * Null until the first triggers() call; volatile so a map published by one coroutine is seen
     * by the others.
     */
    @Volatile
    private var _triggers: Map<RemoteHostname, Channel<TriggerRequest>>? = null
    private val random = SecureRandom().asKotlinRandom()

    /**
     * Requests carry no response channel, so the caller never waits; a remote whose slot is
     * already full drops this trigger.
     */
    override suspend fun triggerReplication() {
        // trigger remotes in shuffled order
        triggers().values.shuffled().forEach { it.trySend(TriggerRequest.noResponse) }
    }

    override suspend fun triggerReplicationFor(remote: RemoteHostname): Boolean =
        triggerReplicationFor(remote, DEFAULT_RETRY_POLICY)

    /**
     * Returns false only when the remote has no channel; the policy travels inside the request, so
     * the consuming loop uses it instead of the default.
     */
    private suspend fun triggerReplicationFor(remote: RemoteHostname, withPolicy: RetryPolicy): Boolean =
        triggers()[remote]
            ?.trySend(TriggerRequest(responseChannel = null, withPolicy))
            ?.let { true } ?: false

    override suspend fun startReplicating() {
        startReplicationLoops()
        startHeartbeatReplicationTrigger()
    }

    private suspend fun startReplicationLoops() {
        triggers().forEach { (remoteName, triggerChannel) ->
            coroutineScope.launch {
                // Requests for one remote are handled strictly one after another; the loop ends
                // only when the channel closes or the scope is cancelled.
                for ((responseChannel, withRetry) in triggerChannel) {
                    try {
                        startReplicationWithRetry(remoteName, withRetry)
                        responseChannel?.trySend(Unit)
                    } catch (e: Exception) {
                        // Closing with the error makes a waiting receive throw it instead of
                        // waiting forever.
                        responseChannel?.close(e)
                    }
                }
            }
        }
    }

    private fun startHeartbeatReplicationTrigger() =
        coroutineScope.launch {
            // first await one replication with each remote
            awaitSingleReplicationForEachNodeBestEffort()

            // triggers on regular interval after
            while (true) {
                // With a 30 s interval, the factor in [0.9, 1.1) gives a delay from 27 s up to
                // just under 33 s, spreading the heartbeats of different nodes apart.
                val interval = heartbeatTriggerInterval() * nextJitterFactor()
                delay(interval)
                logger.debug("heartbeat trigger after $interval interval")
                triggerReplication()
            }
        }

    /**
     * Uses send rather than trySend, so each request waits for a free slot; remotes are then
     * awaited one at a time, and the total wait grows with their number and the duration of each
     * run.
     */
    private suspend fun awaitSingleReplicationForEachNodeBestEffort() {
        for (requestChannel in triggers().values.shuffled(random)) {
            // One slot keeps the reply if the run ends before receive is reached.
            val responseChannel = Channel<Unit>(1)
            val request = TriggerRequest(responseChannel = responseChannel)
            requestChannel.send(request)
            // wait for possible failure
            responseChannel.receive()
        }
    }

    /**
     * A failure steps down through the policies: IMMEDIATE retries at once as SCHEDULED, SCHEDULED
     * queues a delayed trigger as NO_RETRY, and NO_RETRY only logs, so one request leads to at
     * most three attempts.
     */
    private suspend fun startReplicationWithRetry(remote: RemoteHostname, retryPolicy: RetryPolicy) {
        logger.info("start replication with $remote")
        try {
            startReplicationWith(remote)
            logger.info("successfully completed replication with $remote")
        } catch (_: CancellationException) {
            logger.warn("replication with $remote was cancelled, no retry")
        } catch (e: Exception) {
            when (retryPolicy) {
                RetryPolicy.IMMEDIATE -> {
                    logger.warn("replication with $remote failed due to '${e.message}', retrying at once")
                    startReplicationWithRetry(remote, RetryPolicy.SCHEDULED)
                }

                RetryPolicy.SCHEDULED -> {
                    val d = retryDelayOnFailure() * nextJitterFactor()
                    logger.warn("replication with $remote failed due to '${e.message}', will retry in $d")
                    // The delayed retry goes through the trigger channel rather than a direct
                    // call, so it runs on this remote's loop and is dropped if a request is
                    // already pending.
                    coroutineScope.launch {
                        delay(d)
                        triggerReplicationFor(remote, RetryPolicy.NO_RETRY)
                    }
                }

                RetryPolicy.NO_RETRY -> {
                    logger.warn("replication with $remote failed due to '${e.message}', awaiting next heartbeat.", e)
                }
            }
        }
    }

    /**
     * The opening batch holds only timestamps, so the remote can answer with the records we miss;
     * the target it names must stay the same for the rest of the exchange.
     */
    private suspend fun startReplicationWith(remote: RemoteHostname) {
        val configuration = configurationProvider.getConfiguration()
        val localNodeId = configuration.localNodeId

        // begin replication by sharing latest local timestamps
        // to allow remote to reply with records we miss
        val latestLocalTimestamps = recordRepo.listLatestPerNodeTimestamps()
        val batch = ReplicationBatch(latestLocalTimestamps, records = emptyList())

        val (initialRespondBatch, target) = serverServerAPI.replicateLogInitial(remote, batch)

        // continue replication either back and forth until both are in sync
        processRespondReplicationBatch(remote, initialRespondBatch, target, localNodeId, null)
    }

    /**
     * Continue replication using [respondBatch]. May result in a new request batch being send to
     * continue replication, or replication is complete.
     */
    private suspend fun processRespondReplicationBatch(
        remote: RemoteHostname, respondBatch: ReplicationBatch, target: RemoteHostname,
        localNodeId: NodeId, localRecordUploadTsToCheckpoint: HLCTimestamp?
    ) {

        // The checkpoint, the insert and the decision share one write transaction, so the previous
        // round's upload checkpoint is stored only together with the reply that followed that
        // round.
        val (latestLocalTimestamps, missingRemoteRecords) = dataScope.write {
            localRecordUploadTsToCheckpoint?.let {
                replicationStateRepo.checkpointLatestLocalRecordUpload(it)
            }

            recordRepo.insertIfMissing(respondBatch.records)
            val latestLocalTimestamps = recordRepo.listLatestPerNodeTimestamps()

            // if we lack records OR remote has missing records
            // then we should send our own timestamps
            val locallyMissingRecords = anyLocallyMissingRecords(latestLocalTimestamps, respondBatch.latestTimestamps)
            val latestOfMissingRemoteTSs =
                getLatestRemoteTimestampsOfRemotelyMissingRecords(latestLocalTimestamps, respondBatch.latestTimestamps)

            // Returning null from the transaction ends the recursion: the exchange is complete
            // when neither side lacks records.
            val shouldReply = locallyMissingRecords || latestOfMissingRemoteTSs.isNotEmpty()
            if (shouldReply) {
                val missingRemoteRecords = recordRepo.listLaterThanNodeTimestamps(latestOfMissingRemoteTSs)
                latestLocalTimestamps to missingRemoteRecords
            } else {
                null
            }
        } ?: return
        val batch = ReplicationBatch(latestLocalTimestamps, missingRemoteRecords)

        val (nextRespondBatch, nextTarget) = serverServerAPI.replicateLog(remote, batch, target)
        if (target != nextTarget) {
            throw IllegalStateException("target cannot change mid-replication! (from $target to $nextTarget)")
        }

        // Null when no local-node record was sent, and the next round then skips the checkpoint;
        // it is written only after the remote replies, so a failed send leaves the old checkpoint.
        val maxSentForLocalNode = missingRemoteRecords.filter { it.nodeId == localNodeId }.maxOfOrNull { it.timestamp }

        processRespondReplicationBatch(remote, nextRespondBatch, target, localNodeId, maxSentForLocalNode)
    }

    /**
     * Stores the peer's records, then returns our latest timestamps plus the records the peer
     * lacks, which may be an empty list; the peer decides whether to continue.
     */
    override suspend fun handleIncomingBatch(batch: ReplicationBatch): ReplicationBatch {
        // TODO: cleanup code similar to processRespondReplicationBatch
        return dataScope.write {
            val locallyInserted = recordRepo.insertIfMissing(batch.records)
            val latestLocalTimestamps = recordRepo.listLatestPerNodeTimestamps()

            val latestOfMissingRemoteTSs =
                getLatestRemoteTimestampsOfRemotelyMissingRecords(latestLocalTimestamps, batch.latestTimestamps)
            val missingRemoteRecords = recordRepo.listLaterThanNodeTimestamps(latestOfMissingRemoteTSs)

            // The hook triggers every remote, including the sender, so the new records spread
            // further.
            if (locallyInserted > 0) {
                // if we received new records we need to propagate them so trigger replication on commit success
                addPostCommitHook(::triggerReplication)
            }

            ReplicationBatch(latestLocalTimestamps, missingRemoteRecords)
        }
    }

    override suspend fun uploadQueueCount(): Int {
        return dataScope.read {
            val localNodeId = configurationProvider.getConfiguration().localNodeId
            val latestLocalRecordUploadTs = replicationStateRepo.getLatestLocalRecordUploadTimestamp()
            // Before any checkpoint exists, counting starts from HLCTimestamp.initial.
            recordRepo.countNodeRecordsAfter(localNodeId, latestLocalRecordUploadTs ?: HLCTimestamp.initial)
        }
    }

    /**
     * Locked on the shared generator because several coroutines draw jitter from it.
     */
    private fun nextJitterFactor(): Double = synchronized(random) { random.nextDouble(0.9, 1.1) }

    private suspend fun heartbeatTriggerInterval() = configurationProvider.getConfiguration().heartbeatTriggerInterval

    private suspend fun retryDelayOnFailure() = configurationProvider.getConfiguration().retryDelayOnFailure

    private suspend fun triggers(): Map<RemoteHostname, Channel<TriggerRequest>> {
        val stateCached = _triggers
        if (stateCached != null) {
            return stateCached
        } else {
            val configuration = configurationProvider.getConfiguration()

            return configuration.remoteHostnamesSafe.associateWith {
                // One slot keeps the oldest pending request, so triggers that arrive during a
                // running replication collapse into one follow-up run: trySend fails while the slot
                // is taken, and a pending request that waits for a response is never replaced.
                Channel<TriggerRequest>(1)
            }.also {
                _triggers = it
            }
        }
    }
}
