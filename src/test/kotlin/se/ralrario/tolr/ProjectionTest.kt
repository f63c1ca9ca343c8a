/*
 * Tests projections over a started log: folding stored and later appended records, the step's
 * context, id reuse and step failure, rebuilding when an older record arrives by replication, and
 * TimestampOrderGuardProjectionDecorator. Records are appended locally. Only the rebuild test
 * brings in a record of another node, by handing handleRPCMessage a ReplicateLogRequest.
 */
package se.ralrario.tolr

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import se.ralrario.time.HLCTimestamp

class ProjectionTest {
    /**
     * Folds the payloads of records whose type matches filter (n* by default) into a list, in the
     * order they are folded.
     */
    private fun TotalOrderedLog.payloads(id: String, filter: String = "n*") =
        project(ProjectionId(id), RecordTypePattern(filter), emptyList<String>()) { acc, record -> acc + record.payload.value }

    @Test
    fun `a projection folds the matching records stored before and appended after it`() = nodesTest {
        val log = startedLog(config("a"))
        log.appendRecords(listOf(record("n.x", "1"), record("other", "-"), record("n.y", "2")))
        val projection = log.payloads("p")
        // The projection is made after the records, so value() already holds the stored n.x and
        // n.y payloads but not other.
        assertEquals(listOf("1", "2"), projection.value())

        log.appendRecords(listOf(record("n.x", "3"), record("other", "-")))
        // Records appended after the projection was made show up in the next value() call.
        assertEquals(listOf("1", "2", "3"), projection.value())
        log.appendRecord(RecordType("n.z"), RecordPayload("4"))
        assertEquals(listOf("1", "2", "3", "4"), projection.value())
    }

    @Test
    fun `the step is told whether more stored records follow in the page`() = nodesTest {
        val log = startedLog(config("a"))
        log.appendRecords(listOf(record("n", "1"), record("n", "2"), record("n", "3")))
        val projection = log.project(ProjectionId("ctx"), RecordTypePattern("n"), emptyList<Boolean>()) { context, acc, _ ->
            acc + context.moreRecordsAvailable
        }
        // The three stored records are read in one page, so only the last is told that no more
        // follow. The record appended later is told false as well.
        assertEquals(listOf(true, true, false), projection.value())
        log.appendRecord(RecordType("n"), RecordPayload("4"))
        assertEquals(listOf(true, true, false, false), projection.value())
    }

    @Test
    fun `a running id is refused, and a failing step fails value and frees its id`() = nodesTest {
        val log = startedLog(config("a"))
        log.payloads("p")
        // An id still used by a running projection is refused.
        assertFailsWith<IllegalArgumentException> { log.payloads("p") }

        val failing = log.project(ProjectionId("f"), RecordTypePattern("n"), 0) { _, _ -> error("step failed") }
        log.appendRecord(RecordType("n"), RecordPayload("1"))
        // The step's exception comes out of value(). The id is then free again, and a new
        // projection under it folds the stored record.
        assertEquals("step failed", assertFailsWith<IllegalStateException> { failing.value() }.message)
        assertEquals(listOf("1"), log.payloads("f").value())
    }

    @Test
    fun `a record older than the projected ones rebuilds the projection in timestamp order`() = nodesTest {
        val log = startedLog(config("a"))
        val (first, second) = log.appendRecords(listOf(record("n", "1"), record("n", "3")))
        val projection = log.payloads("p")
        assertEquals(listOf("1", "3"), projection.value())

        // A record of node b between the two, as replication would bring it.
        val between = LogRecord(
            NodeTimestamp(first.timestamp, NodeId("b")), setOf(first.nodeTimestamp), RecordType("n"), RecordPayload("2")
        )
        // between shares first's clock timestamp and names first as its parent. A null target
        // makes this log handle the request itself as incoming replication.
        val request = ReplicateLogRequest(null, HLCTimestamp.initial, ReplicationBatch(mapOf(between.nodeId to between.timestamp), listOf(between)))
        log.handleRPCMessage(Json.encodeToString(ReplicateLogRequest.serializer(), request))
        assertTrue(between.nodeTimestamp < second.nodeTimestamp)

        // Polls because the replicated record reaches the projection in the background. To fold 2
        // between 1 and 3, the projection must be rebuilt.
        while (projection.value() != listOf("1", "2", "3")) delay(10)
        log.appendRecord(RecordType("n"), RecordPayload("4"))
        assertEquals(listOf("1", "2", "3", "4"), projection.value())
    }

    @Test
    fun `the guard never returns a value older than one already returned`() = nodesTest {
        val values = ArrayDeque(listOf(NodeTimestamp.fromString("2.a") to "new", NodeTimestamp.fromString("1.a") to "old"))
        val inner = object : Projection<Pair<NodeTimestamp, String>> {
            override suspend fun value() = values.removeFirst()
        }
        // The first inner value is new at 2.a. The next is older at 1.a, so the guard keeps
        // returning new.
        val guard = TimestampOrderGuardProjectionDecorator(inner, "initial")
        assertEquals("new", guard.value())
        assertEquals("new", guard.value())
    }
}
