package se.ralrario.tolr

import kotlin.test.Test
import kotlin.test.assertEquals
import se.ralrario.datascope.SqliteDatabase

class DatabaseMigratorTest {
    @Test
    fun `migrate creates the tables and gives old-style rows their parents`() = nodesTest {
        val db = SqliteDatabase("jdbc:sqlite::memory:")
        val migrator = module(config("a"), db).resolveDatabaseMigrator()
        migrator.migrate(4)
        db.execBatchWrite(
            "INSERT INTO tolr_records (timestamp, nodeId, type, payload, size) VALUES (@timestamp, 'a', 't', 'p', 10)",
            listOf("@timestamp"),
            sequenceOf(listOf(1L), listOf(2L)),
        )
        migrator.migrate()

        val tables = db.execRead("SELECT name FROM sqlite_master WHERE type = 'table'").map { it["name"] }
        assert(tables.containsAll(listOf("tolr_records", "tolr_record_parents"))) { tables }
        val parents = db.execRead("SELECT timestamp, parentTimestamp, parentNodeId FROM tolr_record_parents")
        assertEquals(listOf(mapOf("timestamp" to 2, "parentTimestamp" to 1, "parentNodeId" to "a")), parents)
    }
}
