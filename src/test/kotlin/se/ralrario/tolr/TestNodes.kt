/*
 * Builds the nodes of one test the way a caller builds TolrModule, all sharing one coroutine scope
 * and one RPCClient. log registers each node's log under its exposed hostname, and the default
 * client routes a call by looking that hostname up, so a node must be built before another node
 * calls it. nodesTest gives each test fresh TestNodes and closes them afterwards, which cancels
 * everything the nodes launched.
 */
package se.ralrario.tolr

import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.time.HybridLogicalClockSynchronizer

/**
 * Nodes of one test in one JVM, each a TolrModule as a caller builds it, joined by an RPCClient
 * that hands the JSON to the named node's log.
 */
internal class TestNodes : AutoCloseable {
    /**
     * SupervisorJob, so one failing child coroutine does not cancel the other nodes' work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A concurrent map, because replication calls read it from Dispatchers.Default threads while
     * the test adds nodes.
     */
    val logs = ConcurrentHashMap<RemoteHostname, TotalOrderedLog>()
    /**
     * A var so a test can replace it before building nodes; each module receives a lambda that
     * reads this property.
     */
    var rpcClient: RPCClient = object : RPCClient {
        // getValue throws NoSuchElementException for a hostname with no registered log.
        override suspend fun call(remote: RemoteHostname, outData: String) = logs.getValue(remote).handleRPCMessage(outData)
    }

    fun module(configuration: Configuration, db: SqliteDatabase = SqliteDatabase("jdbc:sqlite::memory:")): TolrModule {
        // Each module gets its own clock, as separate nodes would.
        val clock = HybridLogicalClockSynchronizer()
        return TolrModule({ StaticConfigurationProvider(configuration) }, { scope }, { rpcClient }, { db }, { clock })
    }

    /** A migrated node whose log is reached by its exposed hostname. */
    suspend fun log(configuration: Configuration, db: SqliteDatabase = SqliteDatabase("jdbc:sqlite::memory:")): TotalOrderedLog {
        val module = module(configuration, db)
        module.resolveDatabaseMigrator().migrate()
        return module.resolveTotalOrderedLog().also { logs[configuration.locallyExposedHostname] = it }
    }

    /** A migrated and started node. */
    suspend fun startedLog(configuration: Configuration) = log(configuration).also { it.startReplicating() }

    /**
     * Cancels the shared scope, ending the replication of every node in the test.
     */
    override fun close() = scope.cancel()
}

/** Waits until [condition] holds. */
internal suspend fun until(condition: suspend () -> Boolean) {
    // Polls every 10 ms with no limit of its own; nodesTest's timeout bounds it.
    while (!condition()) delay(10)
}

/** Runs a test's body with its own nodes, failing it after 30 seconds. */
internal fun nodesTest(block: suspend TestNodes.() -> Unit) = runBlocking {
    // use closes the nodes even when the block throws or times out.
    TestNodes().use { withTimeout(30.seconds) { it.block() } }
}

/**
 * Sets only the node id, remotes and page size; every other Configuration field keeps its default.
 */
internal fun config(id: String, vararg remotes: String, pageSize: PageSize = PageSize.default) =
    Configuration(NodeId(id), remotes.map(::RemoteHostname).toSet(), pageSize = pageSize)

internal fun record(type: String, payload: String) = RecordType(type) to RecordPayload(payload)
