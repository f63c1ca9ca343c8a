// Stand-in for the maker's se.ralrario.datascope library, which cannot be had: long values by key,
// kept in a table of the database itself, so a put made inside a write joins that write.
package se.ralrario.datascope.keyvalue

import se.ralrario.datascope.DatabaseSchema
import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.getLong

interface KeyValueRepo {
    suspend fun getLong(key: String): Long?

    suspend fun putLong(key: String, value: Long)
}

fun createKeyValueRepo(schema: DatabaseSchema, db: SqliteDatabase): KeyValueRepo = object : KeyValueRepo {
    private val table = "${schema.name}_key_values"

    override suspend fun getLong(key: String): Long? = db.read {
        createTable()
        db.execRead("SELECT value FROM $table WHERE key = @key", listOf("@key" to key)).singleOrNull()?.getLong("value")
    }

    override suspend fun putLong(key: String, value: Long) {
        db.write {
            createTable()
            db.execBatchWrite(
                "INSERT OR REPLACE INTO $table (key, value) VALUES (@key, @value)",
                listOf("@key", "@value"),
                sequenceOf(listOf(key, value)),
            )
        }
    }

    private suspend fun createTable() = db.execWrite("CREATE TABLE IF NOT EXISTS $table (key TEXT PRIMARY KEY, value INT NOT NULL)")
}
