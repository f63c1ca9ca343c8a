/*
 * Wires the log's components from caller-supplied resolver functions, building each shared service
 * once on first access through lazy properties. Resolving the total ordered log pulls in the
 * record repo, the replicator, an RPC server and the projection factory, which in turn draw on the
 * database, clock, RPC client and cached configuration. Replication state repos, server-to-server
 * API objects and migrators are built fresh on every resolve, so the replicator and the RPC server
 * each get their own ServerServerAPIImpl.
 */
package se.ralrario.tolr

import kotlinx.coroutines.CoroutineScope
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.keyvalue.KeyValueRepo
import se.ralrario.datascope.keyvalue.createKeyValueRepo
import se.ralrario.time.HybridLogicalClockSynchronizer

/**
 * The constructor lambdas are invoked every time a dependency is resolved. Whether the database,
 * clock or scope end up shared therefore depends on what those lambdas return.
 */
open class TolrModule(
    resolveConfigurationProvider: () -> ConfigurationProvider,
    private val resolveCoroutineScope: () -> CoroutineScope,
    private val resolveRpcClient: () -> RPCClient,
    private val resolveDatabase: () -> SqliteDatabase,
    private val resolveHybridLogicalClockSynchronizer: () -> HybridLogicalClockSynchronizer,
    ) {

    /**
     * Every consumer receives this one decorator, and the supplied provider resolver runs at most
     * once.
     */
    private val _cachedConfigurationProvider by lazy {
        CachedConfigurationProviderDecorator(resolveConfigurationProvider())
    }

    private fun resolveCachedConfigurationProvider(): ConfigurationProvider {
        return _cachedConfigurationProvider
    }

    /**
     * Not cached: each call builds a new migrator over whatever the database resolver returns.
     */
    open fun resolveDatabaseMigrator(): DatabaseMigrator {
        return DatabaseMigratorImpl(resolveDatabase())
    }


    private val _recordRepo by lazy {
        // The SQLite repo is wrapped in RecordRepoCacheDecorator, then in
        // SkipEmptyWritesRecordRepoDecorator, which receives calls first. The replicator, the
        // projection factory and the log all share this one instance.
        val base = SqliteRecordRepo(resolveDatabase(), resolveCachedConfigurationProvider()).let(::RecordRepoCacheDecorator)
        SkipEmptyWritesRecordRepoDecorator(base)
    }

    private fun resolveRecordRepo(): LogRecordRepo {
        return _recordRepo
    }

    /**
     * Built once against SCHEMA on the resolved database, and backs every replication state repo.
     */
    private val _keyValueRepo by lazy { createKeyValueRepo(SCHEMA, resolveDatabase()) }

    private fun resolveKeyValueRepo(): KeyValueRepo {
        return _keyValueRepo
    }

    private fun resolveReplicationStateRepo(): ReplicationStateRepo {
        return SqliteReplicationStateRepo(resolveKeyValueRepo())
    }

    private fun resolveServerServerAPI(): ServerServerAPI {
        return ServerServerAPIImpl(rpcClient = resolveRpcClient(), clock = resolveHybridLogicalClockSynchronizer())
    }

    /**
     * The RPC server and the total ordered log share this single replicator, and it logs under the
     * name Replicator.
     */
    private val _logReplicator by lazy {
        LogReplicatorImpl(
            coroutineScope = resolveCoroutineScope(),
            recordRepo = resolveRecordRepo(),
            serverServerAPI = resolveServerServerAPI(),
            logger = resolveLogger("Replicator"),
            dataScope = resolveDatabase(),
            configurationProvider = resolveCachedConfigurationProvider(),
            replicationStateRepo = resolveReplicationStateRepo()
        )
    }

    private fun resolveLogReplicator(): LogReplicator {
        return _logReplicator
    }

    /**
     * Uses the shared replicator and cached configuration, but a new server-to-server API object.
     */
    private fun resolveRpcServer(): RPCServer {
        return RPCServerImpl(
            logReplicator = resolveLogReplicator(),
            clock = resolveHybridLogicalClockSynchronizer(),
            serverServerAPI = resolveServerServerAPI(),
            configurationProvider = resolveCachedConfigurationProvider(),
            )
    }

    private val _projectionFactory by lazy {
        ProjectionFactoryImpl(
            coroutineScope = resolveCoroutineScope(),
            recordRepo = resolveRecordRepo(),
            logger = resolveLogger("Projector")
        )
    }

    private fun resolveProjectionFactory(): ProjectionFactory {
        return _projectionFactory
    }

    /**
     * Resolving this forces creation of the record repo, the replicator, the RPC server and the
     * projection factory.
     */
    private val _totalOrderedLog by lazy {
        TotalOrderedLogImpl(
            recordRepo = resolveRecordRepo(),
            clock = resolveHybridLogicalClockSynchronizer(),
            replicator = resolveLogReplicator(),
            rpcServer = resolveRpcServer(),
            configurationProvider = resolveCachedConfigurationProvider(),
            dataScope = resolveDatabase(),
            projectionFactory = resolveProjectionFactory()
        )
    }

    open fun resolveTotalOrderedLog(): TotalOrderedLog {
        return _totalOrderedLog
    }

    /**
     * Loggers are looked up by a plain name through SLF4J, not by class.
     */
    private fun resolveLogger(name: String): Logger {
        return LoggerFactory.getLogger(name)
    }
}
