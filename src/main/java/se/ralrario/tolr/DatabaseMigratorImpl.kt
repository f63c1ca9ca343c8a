/*
 * Upgrades a SQLite database step by step to the record layout used by this package. migrate
 * builds an ordered list of steps and keeps only the first nbrOfMigrationsToRun of them, then
 * hands them with SCHEMA to db.migrate; most steps are single SQL statements wrapped by sqlOnly,
 * and a few are Kotlin blocks that read rows and write derived rows. The steps move the records
 * from a flat table, to one where each row names its predecessor as parent, to a separate parent
 * table, rebuilding tolr_records through tolr_records_tmp each time and checking foreign keys
 * after each rebuild.
 */
package se.ralrario.tolr

import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.getLong
import se.ralrario.datascope.getString

/**
 * Every step closes over the same db, so each statement and check runs against the connection
 * passed in here.
 */
internal class DatabaseMigratorImpl(private val db: SqliteDatabase) : DatabaseMigrator {
    /**
     * nbrOfMigrationsToRun selects a prefix of the step list: 0 gives no steps, a count above the
     * list size gives all of them, and a negative count makes take throw IllegalArgumentException
     * before db.migrate is called.
     */
    override suspend fun migrate(nbrOfMigrationsToRun: Int) {
        // The count refers to positions in this list, so each step's index must stay fixed; moving
        // or inserting a step changes which statements a given count includes. Each rebuild copies
        // into tolr_records_tmp, drops tolr_records, renames the copy and creates the index again,
        // since dropping a table in SQLite also drops its indexes. In the first rebuild, LAG gives
        // each row the row before it in (timestamp, nodeId) order as parent; the first row has
        // none, so ifnull makes it its own parent, and size grows by 8 plus the parent nodeId
        // length.
        db.migrate(
            schema = SCHEMA,
            migrations = listOf(
                sqlOnly(
                    // language=sqlite
                    """
                CREATE TABLE tolr_records (
                    timestamp INT NOT NULL,
                    nodeId TEXT NOT NULL,
                    type TEXT NOT NULL,
                    payload TEXT NOT NULL,
                    size INT NOT NULL,
                    PRIMARY KEY (timestamp, nodeId)
                )
            """
                ),
                sqlOnly(
                    // language=sqlite
                    """
                        CREATE INDEX IX_tolr_records_type_timestamp_nodeId ON tolr_records (type, timestamp, nodeId)
                    """.trimIndent()
                ),
                sqlOnly(
                    // language=sqlite
                    "CREATE TABLE tolr_hlc (timestamp INT NOT NULL)"
                ),
                sqlOnly(
                    // language=sqlite
                    "INSERT INTO tolr_hlc (timestamp) VALUES (0)"
                ),

                sqlOnly(
                    // language=sqlite
                    """
                CREATE TABLE tolr_records_tmp (
                    timestamp INT NOT NULL,
                    nodeId TEXT NOT NULL,
                    parentTimestamp INT NOT NULL,
                    parentNodeId TEXT NOT NULL,
                    type TEXT NOT NULL,
                    payload TEXT NOT NULL,
                    size INT NOT NULL,
                    PRIMARY KEY (timestamp, nodeId),
                    FOREIGN KEY (parentTimestamp, parentNodeId) REFERENCES tolr_records_tmp (timestamp, nodeId)
                )
            """
                ),
                sqlOnly(
                    // language=sqlite
                    """
                WITH prev_rows AS (
                  SELECT
                    timestamp,
                    nodeId,
                    LAG(timestamp) OVER (ORDER BY timestamp, nodeId) as prev_timestamp,
                    LAG(nodeId) OVER (ORDER BY timestamp, nodeId) as prev_nodeId
                  FROM tolr_records
                )
                INSERT INTO tolr_records_tmp
                SELECT
                  timestamp,
                  nodeid,
                  ifnull((
                    SELECT prev_timestamp
                    FROM prev_rows
                    WHERE prev_rows.timestamp = r.timestamp AND prev_rows.nodeId = r.nodeId 
                  ), timestamp) AS parentTimestamp,
                  ifnull((
                    SELECT prev_nodeId
                    FROM prev_rows
                    WHERE prev_rows.timestamp = r.timestamp AND prev_rows.nodeId = r.nodeId
                  ), nodeId) AS parentNodeId,
                  type,
                  payload,
                  size
                FROM tolr_records AS r
                ORDER BY timestamp, nodeId
            """
                ),
                sqlOnly(
                    // language=sqlite
                    "UPDATE tolr_records_tmp SET size = size + 8 + length(parentNodeId)"
                ),
                sqlOnly(
                    // language=sqlite
                    """
                        DROP TABLE tolr_records
                    """.trimIndent()
                ),
                sqlOnly(
                    // language=sqlite
                    """
                        ALTER TABLE tolr_records_tmp RENAME TO tolr_records
                    """.trimIndent()
                ),
                sqlOnly(
                    // language=sqlite
                    """
                        CREATE INDEX IX_tolr_records_type_timestamp_nodeId ON tolr_records (type, timestamp, nodeId)
                    """.trimIndent()
                ),
                suspend {
                    val fkViolations = db.execRead(
                        // language=sqlite
                        "PRAGMA foreign_key_check (tolr_records)"
                    ).map { it.getLong("rowid") }

                    // check throws IllegalStateException when any violation exists, so a failed
                    // parent assignment stops the run instead of passing a broken chain on to the
                    // later steps.
                    check(fkViolations.isEmpty()) {
                        "FK violating tolr_records rowid(s): ${fkViolations.joinToString()}"
                    }
                },

                sqlOnly(
                    // language=sqlite
                    """
                    CREATE TABLE tolr_records_tmp (
                        timestamp INT NOT NULL,
                        nodeId TEXT NOT NULL,
                        type TEXT NOT NULL,
                        payload TEXT NOT NULL,
                        size INT NOT NULL,
                        PRIMARY KEY (timestamp, nodeId)
                    )
                """
                ),
                sqlOnly(
                    // language=sqlite
                    """
                    CREATE TABLE tolr_record_parents (
                        timestamp INT NOT NULL,
                        nodeId TEXT NOT NULL,
                        parentTimestamp INT NOT NULL,
                        parentNodeId TEXT NOT NULL,
                        PRIMARY KEY (timestamp, nodeId, parentTimestamp, parentNodeId),
                        FOREIGN KEY (timestamp, nodeId) REFERENCES tolr_records_tmp (timestamp, nodeId),
                        FOREIGN KEY (parentTimestamp, parentNodeId) REFERENCES tolr_records_tmp (timestamp, nodeId)
                    )
                """
                ),
                sqlOnly(
                    // language=sqlite
                    """
                    INSERT INTO tolr_records_tmp (timestamp, nodeId, type, payload, size)
                    SELECT timestamp, nodeId, type, payload, size FROM tolr_records;
                """
                ),
                sqlOnly(
                    // language=sqlite
                    """
                    INSERT INTO tolr_record_parents (timestamp, nodeId, parentTimestamp, parentNodeId)
                    SELECT timestamp, nodeId, parentTimestamp, parentNodeId FROM tolr_records
                    WHERE NOT (timestamp = parentTimestamp AND nodeId = parentNodeId);
                """
                ),
                sqlOnly(
                    // language=sqlite
                    """
                            DROP TABLE tolr_records
                        """.trimIndent()
                ),
                sqlOnly(
                    // language=sqlite
                    """
                            ALTER TABLE tolr_records_tmp RENAME TO tolr_records
                        """.trimIndent()
                ),
                sqlOnly(
                    // language=sqlite
                    """
                            CREATE INDEX IX_tolr_records_type_timestamp_nodeId ON tolr_records (type, timestamp, nodeId)
                        """.trimIndent()
                ),
                // Records that no other record has as parent get a later record added as their child,
                // and that child's size is adjusted for the extra parent
                suspend {
                    // The LEFT JOIN leaves the parent columns NULL exactly for records that no row
                    // of tolr_record_parents lists as parent, so only those records are returned,
                    // each as a (timestamp, nodeId) pair read by column name.
                    val childlessRecords = db.execRead(
                        // language=sqlite
                        """
                        SELECT r.timestamp, r.nodeId
                        FROM tolr_records r
                        LEFT JOIN tolr_record_parents rp ON r.timestamp = rp.parentTimestamp AND r.nodeId = rp.parentNodeId
                        WHERE rp.parentTimestamp IS NULL
                    """
                    ).map { Pair(it.getLong("timestamp"), it.getString("nodeId")) }

                    // The child is the first row greater than the childless record. The last record
                    // has no row beyond it, gets no child and is dropped by mapNotNull.
                    val newParentParams: List<List<Any>> = childlessRecords.mapNotNull { (timestamp, nodeId) ->
                        val adoptedChild = db.execRead(
                            // language=sqlite
                            """
                                SELECT timestamp, nodeId FROM tolr_records WHERE (timestamp, nodeId) > (@timestamp, @nodeId) LIMIT 1
                            """.trimIndent(),
                            listOf(
                                "@timestamp" to timestamp,
                                "@nodeId" to nodeId
                            )
                        ).map {
                            // The query has LIMIT 1, so the list holds at most one pair, and
                            // firstOrNull gives null when no later row exists.
                            Pair(
                                it.getLong("timestamp"),
                                it.getString("nodeId")
                            )
                        }.firstOrNull()
                        // The order matches the argNames of the insert below: the adopted child
                        // fills @timestamp and @nodeId, and the childless record fills
                        // @parentTimestamp and @parentNodeId.
                        adoptedChild?.let { listOf(it.first, it.second, timestamp, nodeId) }
                    }

                    // One parent row is inserted per list entry, so a child adopted by two
                    // childless records gains two parent rows.
                    db.execBatchWrite(
                        // language=sqlite
                        """
                        INSERT INTO tolr_record_parents (timestamp, nodeId, parentTimestamp, parentNodeId)
                        VALUES (@timestamp, @nodeId, @parentTimestamp, @parentNodeId)
                    """, // <- sql
                        listOf("@timestamp", "@nodeId", "@parentTimestamp", "@parentNodeId"), // <- argNames
                        newParentParams.asSequence() // <- args
                    )
                    // Each entry becomes [child timestamp, child nodeId, diff], where diff is
                    // Long.SIZE_BYTES plus the length of the parent nodeId at index 3; a parent
                    // nodeId "abc" gives 8 + 3 = 11, the same size rule the first rebuild applied.
                    // A child adopted twice has its size raised once per entry.
                    db.execBatchWrite(
                        // language=sqlite
                        """
                            UPDATE tolr_records SET size = size + @diff WHERE timestamp = @timestamp AND nodeId = @nodeId
                        """.trimIndent(), // <- sql
                        listOf("@timestamp", "@nodeId", "@diff"), // <- argNames
                        newParentParams.asSequence().map { listOf(it[0], it[1], Long.SIZE_BYTES + it[3].toString().length) } // <- args
                    )
                },
                suspend {
                    // Runs after the adoption step, so the parent rows, including those just
                    // inserted, are checked for keys that match no record.
                    val fkViolations = db.execRead(
                        // language=sqlite
                        "PRAGMA foreign_key_check (tolr_record_parents)"
                    ).map { it.getLong("rowid") }

                    // As in the earlier check, any violating rowid aborts the run with an
                    // IllegalStateException that names those rowids.
                    check(fkViolations.isEmpty()) {
                        "FK violating tolr_record_parents rowid(s): ${fkViolations.joinToString()}"
                    }
                },
            ).take(nbrOfMigrationsToRun)
        )
    }

    /**
     * Wrapping the statement in a lambda defers it: building the list runs no SQL, and a statement
     * runs only if take keeps its step and the returned lambda is invoked.
     */
    private fun sqlOnly(sql: String): suspend () -> Unit = suspend { db.execWrite(sql) }
}
