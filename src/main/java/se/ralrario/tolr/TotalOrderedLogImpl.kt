/*
 * Wraps a record repository, a hybrid logical clock and a replicator to make an append-only log
 * whose records are ordered by node timestamp. `startReplicating` must succeed once before
 * appending, awaiting, triggering replication or handling RPC, because those call `checkStarted`.
 * Appends run inside a `dataScope` write. Each new record is stamped with a clock tick and linked
 * to the one before it. Projections and replication are notified only after the write commits.
 */
package se.ralrario.tolr

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.ralrario.datascope.DataScope
import se.ralrario.time.HybridLogicalClockSynchronizer

public class TotalOrderedLogImpl(
    private val recordRepo: LogRecordRepo,
    private val clock: HybridLogicalClockSynchronizer,
    private val replicator: LogReplicator,
    private val rpcServer: RPCServer,
    private val configurationProvider: ConfigurationProvider,
    private val dataScope: DataScope,
    private val projectionFactory: ProjectionFactory
) : TotalOrderedLog {
    private val startLock = Mutex()
    /**
     * Written only while `startLock` is held; read without the lock by `checkStarted`, so it is
     * volatile.
     */
    @Volatile private var started = false

    /**
     * Returns true only on the first successful call. If `sanityCheckClock` throws, `started`
     * stays false and a later call runs the whole sequence again.
     */
    override suspend fun startReplicating(): Boolean = startLock.withLock {
        if (!started) {
            replicator.startReplicating()
            sanityCheckClock()
            started = true
            true
        } else false
    }

    override suspend fun awaitRecord(nodeTimestamp: NodeTimestamp) {
        checkStarted()
        // Tries a targeted pull from the host named by the awaited record's node id first, then
        // falls back to general replication.
        val triggered = replicator.triggerReplicationFor(remote = RemoteHostname(nodeTimestamp.nodeId.value))
        if (!triggered) replicator.triggerReplication()
        // Subscribes before the `contains` check, so a record inserted between the check and the
        // loop still reaches the channel.
        val sub = recordRepo.insertChannel.startReceiving(RecordTypePattern.MATCH_ALL)
        try {
            if (recordRepo.contains(nodeTimestamp)) {
                return
            }

            for (record in sub) {
                if (record.nodeTimestamp == nodeTimestamp) {
                    return
                }
            }
        } finally {
            // Runs on every exit, including a match, an exception or cancellation.
            recordRepo.insertChannel.stopReceiving(sub)
        }
    }

    override suspend fun triggerReplication() {
        checkStarted()
        replicator.triggerReplication()
    }

    override suspend fun listRecordsByTypeLaterThan(
        pattern: RecordTypePattern,
        since: NodeTimestamp
    ): LogPage = recordRepo.listByTypeLaterThan(
        pattern = pattern.requireNotInternal(),
        since = since,
    )

    override suspend fun findRecordByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord? =
        recordRepo.findByTimestamp(nodeTimestamp)

    override suspend fun uploadQueueCount(): Int = replicator.uploadQueueCount()

    override suspend fun appendRecords(
        recordData: Collection<Pair<RecordType, RecordPayload>>,
        parentNodeTimestamps: Set<NodeTimestamp>,
    ): List<LogRecord> {
        checkStarted()

        // An empty batch returns before any clock tick or write scope is opened.
        if (recordData.isEmpty()) {
            return emptyList()
        }

        val configuration = configurationProvider.getConfiguration()

        return dataScope.write { scope ->
            val firstParentTimestamp = parentNodeTimestamps.ifEmpty {
                recordRepo.getLeafTimestamps()
            }

            var latestRecord: LogRecord? = null
            // Chains the batch: for records A, B and C, A gets the first parents, B gets {A} and C
            // gets {B}. Each record gets its own `clock.tick()`.
            recordData.map { (type, payload) ->
                type.requireNotInternal()
                val hlc = clock.tick()
                LogRecord(
                    nodeTimestamp = NodeTimestamp(
                        timestamp = hlc,
                        nodeId = configuration.localNodeId,
                    ),
                    parents = latestRecord?.nodeTimestamp?.let { setOf(it) } ?: firstParentTimestamp,
                    type = type,
                    payload = payload,
                ).requireFitInto(configuration.pageSize).also { record ->
                    latestRecord = record
                }
            }.also { records ->
                recordRepo.insert(records)
                // Projections and replication are triggered only after the transaction commits, so
                // they never see rows that get rolled back.
                scope.addPostCommitHook {
                    projectionFactory.requireTheseRecordsInProjections(records)
                    replicator.triggerReplication()
                }
            }
        }
    }

    override suspend fun handleRPCMessage(inData: String): String {
        checkStarted()
        return rpcServer.handle(inData)
    }

    override suspend fun rewriteHistory(mapping: suspend (LogRecord) -> LogRecord?) {
        dataScope.write {
            // Rewrites page by page within one write scope and passes each page's
            // `mapNotNullRecords` result to `update`.
            recordRepo.listByType(RecordTypePattern.MATCH_ALL).collect { page ->
                recordRepo.update(page.mapNotNullRecords(mapping).records)
            }
        }
    }

    override fun <T> project(
        id: ProjectionId,
        filter: RecordTypePattern,
        initial: T,
        step: suspend (ProjectionContext, T, LogRecord) -> T
    ): Projection<T> = projectionFactory.createProjection(
        id = id,
        filter = filter,
        initial = initial,
        step = step
    )

    private suspend fun sanityCheckClock() {
        // One tick must be strictly greater than every node's latest saved timestamp; otherwise
        // `check` throws `IllegalStateException`.
        val nowTimestamp = clock.tick()
        recordRepo.listLatestPerNodeTimestamps().forEach { (nodeId, recordTimestamp) ->
            check(nowTimestamp > recordTimestamp) {
                "current time $nowTimestamp must be greater than saved record ($recordTimestamp, $nodeId)"
            }
        }
    }

    private fun checkStarted() {
        // Throws `IllegalStateException` when `startReplicating` has not yet completed
        // successfully.
        check(started) {
            "Please call startReplicating before this operation."
        }
    }
}
