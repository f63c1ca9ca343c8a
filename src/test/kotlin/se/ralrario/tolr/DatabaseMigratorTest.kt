/*
 * Tests that the log's schema migrations upgrade rows written under an earlier schema. Each test
 * migrates a fresh database only part way, inserts bare record rows of node a with plain SQL, runs
 * the remaining steps, and then checks the tables and parent rows that are left.
 */
package se.ralrario.tolr

import kotlin.test.Test
import kotlin.test.assertEquals
import se.ralrario.datascope.SqliteDatabase

class DatabaseMigratorTest {
    /** Runs the first [steps] migrations, stores records at [timestamps] on node a, then runs the rest. */
    private suspend fun TestNodes.migrateAround(steps: Int, vararg timestamps: Long): SqliteDatabase {
        val db = SqliteDatabase("jdbc:sqlite::memory:")
        val migrator = module(config("a"), db).resolveDatabaseMigrator()
        // migrate(steps) runs only the first steps, so the rows below are inserted as that schema
        // expects, with no tolr_record_parents rows.
        migrator.migrate(steps)
        db.execBatchWrite(
            "INSERT INTO tolr_records (timestamp, nodeId, type, payload, size) VALUES (@timestamp, 'a', 't', 'p', 10)",
            listOf("@timestamp"),
            timestamps.asSequence().map { listOf(it) },
        )
        migrator.migrate()
        return db
    }

    @Test
    fun `migrate creates the tables and gives old-style rows their parents`() = nodesTest {
        // After four steps, rows at 1 and 2 are inserted. The later steps must then give record 2
        // the parent 1 of node a, and record 1 no parent.
        val db = migrateAround(4, 1L, 2L)

        val tables = db.execRead("SELECT name FROM sqlite_master WHERE type = 'table'").map { it["name"] }
        assert(tables.containsAll(listOf("tolr_records", "tolr_record_parents"))) { tables }
        val parents = db.execRead("SELECT timestamp, parentTimestamp, parentNodeId FROM tolr_record_parents")
        assertEquals(listOf(mapOf("timestamp" to 2, "parentTimestamp" to 1, "parentNodeId" to "a")), parents)
    }

    @Test
    fun `each childless record but the last gets the record right after it as child`() = nodesTest {
        val db = migrateAround(18, 1L, 2L, 3L)

        val parents = db.execRead("SELECT timestamp, parentTimestamp FROM tolr_record_parents ORDER BY timestamp")
        assertEquals(listOf(mapOf("timestamp" to 2, "parentTimestamp" to 1), mapOf("timestamp" to 3, "parentTimestamp" to 2)), parents)
        // Every row is inserted with size 10. The two records that were given a parent are
        // expected at 19, and the parentless first one stays at 10.
        assertEquals(listOf(10, 19, 19), db.execRead("SELECT size FROM tolr_records ORDER BY timestamp").map { it["size"] })
    }
}
