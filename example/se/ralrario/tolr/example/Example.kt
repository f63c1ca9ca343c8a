// The host's part of tolr, written as a caller writes it: two nodes, a and b, in one process, each a
// TolrModule on its own in-memory SQLite database, joined by an RPCClient that hands the JSON to the
// named node's log. Records given as type=payload are appended on a and read back on b.
package se.ralrario.tolr.example

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.time.HybridLogicalClockSynchronizer
import se.ralrario.tolr.Configuration
import se.ralrario.tolr.NodeId
import se.ralrario.tolr.ProjectionId
import se.ralrario.tolr.RPCClient
import se.ralrario.tolr.RecordPayload
import se.ralrario.tolr.RecordType
import se.ralrario.tolr.RecordTypePattern
import se.ralrario.tolr.RemoteHostname
import se.ralrario.tolr.StaticConfigurationProvider
import se.ralrario.tolr.TolrModule
import se.ralrario.tolr.TotalOrderedLog
import se.ralrario.tolr.listRecordsByType
import se.ralrario.tolr.project

/**
 * Builds both nodes before either starts replicating. The shared rpcClient looks a node's log up
 * in logs at call time, and getValue throws for a hostname not yet stored there.
 */
fun main(args: Array<String>) = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Each node is stored under its own id, which is the hostname the other node's Configuration
    // names.
    val logs = mutableMapOf<RemoteHostname, TotalOrderedLog>()
    val rpcClient = object : RPCClient {
        override suspend fun call(remote: RemoteHostname, outData: String) = logs.getValue(remote).handleRPCMessage(outData)
    }
    for ((node, remote) in listOf("a" to "b", "b" to "a")) {
        val configuration = Configuration(NodeId(node), setOf(RemoteHostname(remote)))
        // Each node gets its own in-memory database, so a record is on b only once replication has
        // copied it.
        val db = SqliteDatabase("jdbc:sqlite::memory:")
        val clock = HybridLogicalClockSynchronizer()
        val module = TolrModule({ StaticConfigurationProvider(configuration) }, { scope }, { rpcClient }, { db }, { clock })
        // Creates the log's tables before the log is resolved and used.
        module.resolveDatabaseMigrator().migrate()
        logs[RemoteHostname(node)] = module.resolveTotalOrderedLog()
    }
    val a = logs.getValue(RemoteHostname("a"))
    val b = logs.getValue(RemoteHostname("b"))
    a.startReplicating()
    b.startReplicating()

    // Without arguments two sample records are used, so appended is never empty and
    // appended.last() below always finds a record.
    val given = args.toList().ifEmpty { listOf("order.created=1001", "order.paid=1001") }
    // Splits at the first '='. An argument without '=' gives the whole string as both type and
    // payload, so "x" becomes type x with payload x.
    val appended = a.appendRecords(given.map { RecordType(it.substringBefore('=')) to RecordPayload(it.substringAfter('=')) })
    // Suspends until the last appended record is on b, so the listing below runs only after that.
    b.awaitRecord(appended.last().nodeTimestamp)

    b.listRecordsByType(RecordTypePattern.MATCH_ALL).collect {
        println("b holds ${it.nodeTimestamp}: ${it.type.value}=${it.payload.value}")
    }
    // Folds every record on b into a count per type name; the two default records give
    // order.created=1 and order.paid=1.
    val countsPerType = b.project(ProjectionId("countsPerType"), RecordTypePattern.MATCH_ALL, mapOf<String, Int>()) { counts, record ->
        counts + (record.type.value to (counts[record.type.value] ?: 0) + 1)
    }
    println("records per type on b: ${countsPerType.value()}")
    // Cancels the scope the two modules were given, ending the work they run in it.
    scope.cancel()
}
