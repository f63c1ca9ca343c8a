// Stand-in for the maker's se.ralrario.datascope library, which cannot be had: one SQLite
// connection through the JDBC driver, its use serialised between coroutines. A write or read made
// inside a running write or read joins it, found through the coroutine context.
package se.ralrario.datascope

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private val PLACEHOLDER = Regex("@[A-Za-z_][A-Za-z0-9_]*")

class SqliteDatabase(url: String) : DataScope {
    private val connection: Connection = DriverManager.getConnection(url)
    private val lock = Mutex()
    private val sessionKey = object : CoroutineContext.Key<Session> {}

    private inner class Session : AbstractCoroutineContextElement(sessionKey), DataScope.Scope {
        val hooks = mutableListOf<suspend () -> Unit>()

        override fun addPostCommitHook(hook: suspend () -> Unit) {
            hooks += hook
        }
    }

    override suspend fun <T> write(block: suspend DataScope.Scope.(DataScope.Scope) -> T): T = session(true, block)

    override suspend fun <T> read(block: suspend DataScope.Scope.(DataScope.Scope) -> T): T = session(false, block)

    private suspend fun <T> session(transaction: Boolean, block: suspend DataScope.Scope.(DataScope.Scope) -> T): T {
        currentCoroutineContext()[sessionKey]?.let { return it.block(it) }
        val session = Session()
        val result = lock.withLock {
            withContext(session) {
                if (!transaction) return@withContext session.block(session)
                connection.autoCommit = false
                try {
                    session.block(session).also { connection.commit() }
                } catch (e: Throwable) {
                    connection.rollback()
                    throw e
                } finally {
                    connection.autoCommit = true
                }
            }
        }
        session.hooks.forEach { it() }
        return result
    }

    suspend fun execRead(sql: String, params: List<Pair<String, Any?>> = emptyList()): List<Map<String, Any?>> = read {
        val values = params.toMap()
        prepare(sql).use { statement ->
            statement.bind(sql) { name -> values.getValue(name) }.executeQuery().use { rows ->
                val columns = (1..rows.metaData.columnCount).map { rows.metaData.getColumnLabel(it) }
                buildList {
                    while (rows.next()) add(columns.withIndex().associate { (i, column) -> column to rows.getObject(i + 1) })
                }
            }
        }
    }

    suspend fun execWrite(sql: String) {
        read { connection.createStatement().use { it.execute(sql) } }
    }

    /**
     * Prepares [sql] once and runs it per element of [args], binding each value to the placeholder
     * of the same position in [argNames]; returns the number of rows changed in all.
     */
    suspend fun execBatchWrite(sql: String, argNames: List<String>, args: Sequence<List<Any>>): Long = read {
        prepare(sql).use { statement ->
            args.sumOf { values -> statement.bind(sql) { name -> values[argNames.indexOf(name)] }.executeUpdate().toLong() }
        }
    }

    /**
     * Runs the steps past the number already recorded for [schema], each in its own write that
     * also records it.
     */
    suspend fun migrate(schema: DatabaseSchema, migrations: List<suspend () -> Any?>) {
        execWrite("CREATE TABLE IF NOT EXISTS datascope_migrations (schema TEXT PRIMARY KEY, steps INT NOT NULL)")
        val done = execRead("SELECT steps FROM datascope_migrations WHERE schema = @schema", listOf("@schema" to schema.name))
            .singleOrNull()?.getInt("steps") ?: 0
        migrations.withIndex().drop(done).forEach { (i, migration) ->
            write {
                migration()
                execBatchWrite(
                    "INSERT OR REPLACE INTO datascope_migrations (schema, steps) VALUES (@schema, @steps)",
                    listOf("@schema", "@steps"),
                    sequenceOf(listOf(schema.name, i + 1)),
                )
            }
        }
    }

    private fun prepare(sql: String): PreparedStatement = connection.prepareStatement(PLACEHOLDER.replace(sql, "?"))

    /**
     * Binds each @name placeholder of [sql], in order, to its value.
     */
    private fun PreparedStatement.bind(sql: String, valueOf: (String) -> Any?) = apply {
        PLACEHOLDER.findAll(sql).forEachIndexed { i, match -> setObject(i + 1, valueOf(match.value)) }
    }
}
