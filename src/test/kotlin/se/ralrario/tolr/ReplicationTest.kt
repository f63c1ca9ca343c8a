/*
 * Tests replication between nodes in one JVM, joined through TestNodes' rpcClient, which looks the
 * target's log up by hostname. Most tests start nodes with chosen remotes and then wait with until
 * or awaitRecord for records to arrive. Others replace rpcClient before starting nodes so they can
 * fail, count or hold calls and check when retries and rounds happen. Every wait is bounded by
 * nodesTest's 30-second timeout.
 */
package se.ralrario.tolr

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json
import se.ralrario.time.HLCTimestamp

class ReplicationTest {
    /**
     * Every record of the log, in order.
     */
    private suspend fun TotalOrderedLog.all() = listRecordsByType(RecordTypePattern.MATCH_ALL).toList()

    /**
     * True only when the stored record, parents included, equals record.
     */
    private suspend fun TotalOrderedLog.has(record: LogRecord) = findRecordByTimestamp(record.nodeTimestamp) == record

    @Test
    fun `records reach the other node with their timestamps, parents, types and payloads`() = nodesTest {
        // b names no remote and so makes no calls. Records move both ways only through a's
        // requests.
        val b = startedLog(config("b"))
        val onB = b.appendRecords(listOf(record("t", "1"), record("u", "2")))
        val a = startedLog(config("a", "b"))
        until { a.all() == onB }

        val onA = a.appendRecord(RecordType("t"), RecordPayload("3"))
        b.awaitRecord(onA.nodeTimestamp)
        assertEquals(onB + onA, b.all())
        // onA was appended on a after b's two records arrived there, so its only parent is b's
        // last record, and b stores it with that parent.
        assertEquals(setOf(onB.last().nodeTimestamp), b.findRecordByTimestamp(onA.nodeTimestamp)!!.parents)
    }

    @Test
    fun `a node never names itself as a remote`() {
        // n1 is the node's own id and host is its exposed hostname, so both are dropped, leaving
        // only a.
        val configuration = Configuration(NodeId("n1"), setOf("a", "n1", "host").map(::RemoteHostname).toSet(), locallyExposedHostname = RemoteHostname("host"))
        assertEquals(setOf(RemoteHostname("a")), configuration.remoteHostnamesSafe)
    }

    @Test
    fun `records are passed on to a node that only the middle node names`() = nodesTest {
        val c = startedLog(config("c"))
        // b names a and c, a names only b, and c names none, so a's record can reach c only
        // through b.
        startedLog(config("b", "a", "c"))
        val a = startedLog(config("a", "b"))
        val onA = a.appendRecord(RecordType("t"), RecordPayload("1"))
        c.awaitRecord(onA.nodeTimestamp)
        assertEquals(listOf(onA), c.all())
    }

    @Test
    fun `a request is answered here or passed on to the node it targets`() = nodesTest {
        val c = startedLog(config("c"))
        val onC = c.appendRecord(RecordType("t"), RecordPayload("1"))
        val b = startedLog(config("b"))
        val onB = b.appendRecord(RecordType("t"), RecordPayload("2"))
        suspend fun ask(target: String?): ReplicateLogResponse {
            // Sends an empty batch asking from the start. A null target or b is answered by b
            // itself, while target c is passed on.
            val request = ReplicateLogRequest(target?.let(::RemoteHostname), HLCTimestamp.initial, ReplicationBatch(emptyMap(), emptyList()))
            return Json.decodeFromString(ReplicateLogResponse.serializer(), b.handleRPCMessage(Json.encodeToString(ReplicateLogRequest.serializer(), request)))
        }

        for (target in listOf(null, "b")) {
            assertEquals(RemoteHostname("b"), ask(target).target)
            // b's own answer lists only b's latest timestamp, even though c runs in the same JVM.
            assertEquals(mapOf(NodeId("b") to onB.timestamp), ask(target).batch.latestTimestamps)
        }
        // b names no remote, yet the request for c is answered by c, reached through the shared
        // rpcClient.
        assertEquals(RemoteHostname("c"), ask("c").target)
        assertEquals(mapOf(NodeId("c") to onC.timestamp), ask("c").batch.latestTimestamps)
    }

    @Test
    fun `awaitRecord fetches from the record's node, or from every remote`() = nodesTest {
        val a = startedLog(config("a"))
        val b = startedLog(config("b", "a"))
        // Node x is exposed as host-x, so the rpcClient finds its log only under that hostname,
        // not under its id.
        val hostA = startedLog(Configuration(NodeId("x"), emptySet(), locallyExposedHostname = RemoteHostname("host-x")))
        val c = startedLog(config("c", "host-x"))

        val onA = a.appendRecord(RecordType("t"), RecordPayload("1"))
        // b names a, the node that wrote onA.
        b.awaitRecord(onA.nodeTimestamp)
        val onX = hostA.appendRecord(RecordType("t"), RecordPayload("2"))
        // c names only host-x, whose node id is x, and still gets onX.
        c.awaitRecord(onX.nodeTimestamp)
        assert(c.has(onX))
    }

    @Test
    fun `the upload queue empties once the remote has the records`() = nodesTest {
        val b = startedLog(config("b"))
        val a = startedLog(config("a", "b"))
        val records = a.appendRecords(listOf(record("t", "1"), record("t", "2"), record("t", "3")))
        b.awaitRecord(records.last().nodeTimestamp)
        // Once b holds the records, the count on a must reach 0. until polls because this happens
        // in the background.
        until { a.uploadQueueCount() == 0 }
    }

    @Test
    fun `a failed round is retried at once, then after the delay, then at the heartbeat`() = nodesTest {
        val calls = AtomicInteger()
        // Keeps the direct client so that calls from the fourth on go through normally.
        val direct = rpcClient
        // Set before any node is made, so their modules use this client: calls 1 and 3 return null
        // and call 2 throws.
        rpcClient = object : RPCClient {
            override suspend fun call(remote: RemoteHostname, outData: String) = when (calls.incrementAndGet()) {
                1, 3 -> null
                2 -> error("unreachable")
                else -> direct.call(remote, outData)
            }
        }
        val b = startedLog(config("b"))
        val onB = b.appendRecord(RecordType("t"), RecordPayload("1"))
        val a = startedLog(
            Configuration(NodeId("a"), setOf(RemoteHostname("b")), retryDelayOnFailure = 1.seconds, heartbeatTriggerInterval = 3.seconds)
        )

        // By 0.5 s, call 1 has failed and call 2 has followed at once.
        delay(500.milliseconds)
        assertEquals(2, calls.get())
        // By 1.5 s, call 3 has also failed, after the 1-second retry delay.
        delay(1.seconds)
        assertEquals(3, calls.get())
        assert(!a.has(onB))
        // At 2.5 s there are still three calls, because nothing is retried before the 3-second
        // heartbeat. The heartbeat's call 4 goes through and brings onB.
        delay(1.seconds)
        assertEquals(3, calls.get())
        until { a.has(onB) }
    }

    @Test
    fun `a trigger while the heartbeat's first request waits does not stop the heartbeat`() = nodesTest {
        startedLog(config("b"))
        startedLog(config("c"))
        val direct = rpcClient
        // One unlimited channel per remote. While open is false, a call to that remote waits for a
        // permit.
        val permits = listOf("b", "c").associate { RemoteHostname(it) to Channel<Unit>(Channel.UNLIMITED) }
        // Records each call's remote before it waits, so the test sees the calls in order.
        val calls = Channel<RemoteHostname>(Channel.UNLIMITED)
        val open = AtomicBoolean()
        rpcClient = object : RPCClient {
            override suspend fun call(remote: RemoteHostname, outData: String): String? {
                calls.send(remote)
                if (!open.get()) permits.getValue(remote).receive()
                return direct.call(remote, outData)
            }
        }
        val a = startedLog(Configuration(NodeId("a"), permits.keys, heartbeatTriggerInterval = 100.milliseconds))

        // The first heartbeat request may go to either remote, so the test reads which one it was.
        val first = calls.receive()
        val second = (permits.keys - first).single()
        // A trigger made while the first request still waits must call the other remote.
        a.triggerReplication()
        assertEquals(second, calls.receive())
        // Freeing the first request lets a further call to the same remote follow.
        permits.getValue(first).send(Unit)
        assertEquals(first, calls.receive())
        // the heartbeat now waits on its request to the second remote, which is still busy
        delay(200.milliseconds)
        // This trigger comes 200 ms later, two heartbeat intervals, while the heartbeat still
        // waits on its request.
        a.triggerReplication()
        open.set(true)
        // From here on no call waits. Six more calls must arrive, or the test times out.
        permits.values.forEach { it.send(Unit) }
        repeat(6) { calls.receive() }
    }
}
