/*
 * Tests a single node's TotalOrderedLog with no remotes: the start guard, appending and parent
 * chaining, listing by type pattern and in pages, lookup, history rewriting and the upload queue
 * count. Each test has its own in-memory database under nodesTest. startedLog migrates and starts
 * the log, while log leaves it unstarted. The last test skips the log and drives
 * RecordRepoCacheDecorator over a SqliteRecordRepo directly.
 */
package se.ralrario.tolr

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.time.HLCTimestamp

class StartTest {
    @Test
    fun `the first start returns true and later ones false`() = nodesTest {
        val log = log(config("a"))
        // startReplicating reports whether this call was the one that started the log, so a second
        // call on the same log gives false.
        assertTrue(log.startReplicating())
        assertFalse(log.startReplicating())
    }

    @Test
    fun `operations before start are refused`() = nodesTest {
        val log = log(config("a"))
        // Each operation must fail with the same IllegalStateException and message until
        // startReplicating has been called. handleRPCMessage is refused even for an empty JSON
        // object.
        val operations = listOf<suspend () -> Unit>(
            { log.appendRecords(listOf(record("t", "p"))) },
            { log.awaitRecord(NodeTimestamp.initial) },
            { log.triggerReplication() },
            { log.handleRPCMessage("{}") },
        )
        for (operation in operations) {
            val e = assertFailsWith<IllegalStateException> { operation() }
            assertEquals("Please call startReplicating before this operation.", e.message)
        }
    }

    @Test
    fun `a stored record not behind the clock stops the start`() = nodesTest {
        val db = SqliteDatabase("jdbc:sqlite::memory:")
        val log = log(config("a"), db)
        // Writes a row of node b at Long.MAX_VALUE straight into the migrated table, so its
        // timestamp is not behind this node's clock.
        db.execBatchWrite(
            "INSERT INTO tolr_records (timestamp, nodeId, type, payload, size) VALUES (@timestamp, 'b', 't', 'p', 10)",
            listOf("@timestamp"),
            sequenceOf(listOf(Long.MAX_VALUE)),
        )
        // The start fails and leaves the log unstarted, so an append is refused as well.
        assertFailsWith<IllegalStateException> { log.startReplicating() }
        assertFailsWith<IllegalStateException> { log.appendRecord(RecordType("t"), RecordPayload("p")) }
    }
}

class AppendTest {
    @Test
    fun `appended records chain their parents and are stored`() = nodesTest {
        val log = startedLog(config("a"))
        // The single append and the first record of the batch each take the log's leaves as
        // parents. Within the batch, each record names the one before it.
        val first = log.appendRecord(RecordType("t"), RecordPayload("1"))
        val (second, third) = log.appendRecords(listOf(record("t", "2"), record("u", "3")))

        assertEquals(NodeId("a"), first.nodeId)
        assertTrue(first.timestamp < second.timestamp && second.timestamp < third.timestamp)
        // In a fresh log the first record has no parents; second names first and third names
        // second. The listing returns them in append order.
        assertEquals(emptySet(), first.parents)
        assertEquals(setOf(first.nodeTimestamp), second.parents)
        assertEquals(setOf(second.nodeTimestamp), third.parents)
        assertEquals(listOf(first, second, third), log.listRecordsByType(RecordTypePattern.MATCH_ALL).toList())
    }

    @Test
    fun `the first record takes the given parents, or else the leaves`() = nodesTest {
        val log = startedLog(config("a"))
        val (root, leaf) = log.appendRecords(listOf(record("t", "1"), record("t", "2")))
        // Given parents replace the leaves, so record 3 names only root even though leaf is
        // childless.
        assertEquals(setOf(root.nodeTimestamp), log.appendRecord(RecordType("t"), RecordPayload("3"), setOf(root.nodeTimestamp)).parents)
        // Now leaf and record 3 are both childless, so a plain append names both of them.
        val leaves = log.appendRecord(RecordType("t"), RecordPayload("4")).parents
        assertEquals(2, leaves.size)
        assertTrue(leaf.nodeTimestamp in leaves)
    }

    @Test
    fun `empty, internal and oversized appends`() = nodesTest {
        val log = startedLog(config("a", pageSize = PageSize.min))
        // An empty batch stores nothing and returns an empty list.
        assertEquals(emptyList(), log.appendRecords(emptyList()))
        // A type starting with an underscore is refused for appends.
        assertFailsWith<IllegalArgumentException> { log.appendRecord(RecordType("_t"), RecordPayload("p")) }
        // At PageSize.min, a payload of PageSize.min.value characters is too large. The whole
        // batch is refused, so the record that fits is not stored either, as the empty listing
        // shows.
        assertFailsWith<IllegalArgumentException> {
            log.appendRecords(listOf(record("t", "fits"), record("t", "x".repeat(PageSize.min.value))))
        }
        assertEquals(emptyList(), log.listRecordsByType(RecordTypePattern.MATCH_ALL).toList())
    }
}

class ListByTypeTest {
    @Test
    fun `exact, wildcard and match-all patterns return just their records in order`() = nodesTest {
        val log = startedLog(config("a"))
        val records = log.appendRecords(listOf(record("order.created", "1"), record("user", "2"), record("order.paid", "3")))
        suspend fun list(pattern: String) = log.listRecordsByType(RecordTypePattern(pattern)).toList()

        // user matches only itself, and order.* matches both order types but not user. * returns
        // all three in append order.
        assertEquals(listOf(records[1]), list("user"))
        assertEquals(listOf(records[0], records[2]), list("order.*"))
        assertEquals(records, list("*"))
        // A pattern starting with an underscore is refused for listing too.
        assertFailsWith<IllegalArgumentException> { list("_internal") }
    }

    @Test
    fun `a small page size splits the records into pages that continue each other`() = nodesTest {
        val log = startedLog(config("a", pageSize = PageSize.min))
        // At PageSize.min, one of these empty-payload records fills a page.
        val records = (1..4).map { log.appendRecord(RecordType("t"), RecordPayload("")) }

        // NodeTimestamp.initial starts from the beginning. next is the timestamp of the page's
        // last record and is passed as the start of the following page.
        val first = log.listRecordsByTypeLaterThan(RecordTypePattern.MATCH_ALL, NodeTimestamp.initial)
        assertEquals(listOf(records[0]), first.records)
        assertEquals(records[0].nodeTimestamp, first.next)
        val second = log.listRecordsByTypeLaterThan(RecordTypePattern.MATCH_ALL, first.next!!)
        assertEquals(listOf(records[1]), second.records)
        // listRecordsByType follows the pages itself and returns all four records.
        assertEquals(records, log.listRecordsByType(RecordTypePattern("t")).toList())
    }
}

class FindAndRewriteTest {
    @Test
    fun `find returns a stored record with its parents, and null for a missing one`() = nodesTest {
        val log = startedLog(config("a"))
        val (_, second) = log.appendRecords(listOf(record("t", "1"), record("t", "2")))
        // The found record equals the appended one, parents included.
        assertEquals(second, log.findRecordByTimestamp(second.nodeTimestamp))
        assertEquals(1, log.findRecordByTimestamp(second.nodeTimestamp)!!.parents.size)
        // No record of this log has this timestamp, so find gives null.
        assertNull(log.findRecordByTimestamp(NodeTimestamp.fromString("1.a")))
    }

    @Test
    fun `rewriteHistory stores changed payloads and keeps records mapped to null`() = nodesTest {
        val log = startedLog(config("a"))
        val (first, second) = log.appendRecords(listOf(record("t", "1"), record("t", "2")))
        // The mapping returns a new record for first and null for second, and null keeps second
        // unchanged.
        log.rewriteHistory { if (it == first) it.copy(payload = RecordPayload("one")) else null }

        assertEquals(listOf(first.copy(payload = RecordPayload("one")), second), log.listRecordsByType(RecordTypePattern.MATCH_ALL).toList())
        // A mapping that changes a record's timestamp is refused with IllegalStateException.
        assertFailsWith<IllegalStateException> {
            log.rewriteHistory { it.copy(nodeTimestamp = NodeTimestamp.fromString("1.a")) }
        }
    }
}

class UploadQueueTest {
    @Test
    fun `the local records not yet acknowledged are counted`() = nodesTest {
        val log = startedLog(config("a"))
        log.appendRecords(listOf(record("t", "1"), record("t", "2"), record("t", "3")))
        // With no remotes nothing is ever acknowledged, so all three appended records count.
        assertEquals(3, log.uploadQueueCount())
    }

    @Test
    fun `a count taken while an insert runs is not kept after it`() = nodesTest {
        val db = SqliteDatabase("jdbc:sqlite::memory:")
        // The module's migrator creates the tables before the repo is used directly.
        module(config("a"), db).resolveDatabaseMigrator().migrate()
        val sqlite = SqliteRecordRepo(db, StaticConfigurationProvider(config("a")))
        val inserted = CompletableDeferred<Unit>()
        // Delegates everything to sqlite but holds each insert until inserted completes, so a
        // count can run while an insert is pending.
        val repo = RecordRepoCacheDecorator(object : LogRecordRepo by sqlite {
            override suspend fun insert(records: List<LogRecord>) {
                inserted.await()
                sqlite.insert(records)
            }
        })
        val record = LogRecord(NodeTimestamp.fromString("1.a"), emptySet(), RecordType("t"), RecordPayload("1"))
        // Started undispatched, so the insert is already waiting inside the decorator before the
        // first count is taken.
        val insert = scope.launch(start = CoroutineStart.UNDISPATCHED) { repo.insert(listOf(record)) }
        // While the insert waits nothing is stored yet, so the count is 0.
        assertEquals(0, repo.countNodeRecordsAfter(NodeId("a"), HLCTimestamp.initial))
        inserted.complete(Unit)
        insert.join()
        // Once the insert has run the count must be 1; a 0 kept from the earlier count would fail
        // here.
        assertEquals(1, repo.countNodeRecordsAfter(NodeId("a"), HLCTimestamp.initial))
    }
}
