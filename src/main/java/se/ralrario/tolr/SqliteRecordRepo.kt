/*
 * Stores log records and their parent links in SQLite tables and answers paging, lookup and sync
 * queries over them. Records are ordered by the pair (timestamp, nodeId). Pages are cut by a
 * running sum of record sizes against the configured page size. Each query that returns whole
 * records feeds its rows through materializeLogRecords, which fetches the parent links in a second
 * query. Inserts publish the new records on a fanout channel, but only from a post-commit hook, so
 * subscribers see only committed rows.
 */
package se.ralrario.tolr

import se.ralrario.datascope.SqliteDatabase
import se.ralrario.datascope.getInt
import se.ralrario.datascope.getLong
import se.ralrario.datascope.getString
import se.ralrario.datascope.singleInt
import se.ralrario.datascope.singleLong
import se.ralrario.time.HLCTimestamp

class SqliteRecordRepo(
    private val db: SqliteDatabase,
    private val configurationProvider: ConfigurationProvider,
) : LogRecordRepo {

    /**
     * The private sender is kept for post-commit hooks, while callers receive only the receive
     * side through insertChannel.
     */
    private val _insertChannel: FanoutChannel = FanoutChannel()
    override val insertChannel: FanoutReceiveChannel = _insertChannel

    /**
     * Keyset paging: returns records strictly after the cursor pair, optionally narrowed by the
     * pattern's where clause and its parameter.
     */
    override suspend fun listByTypeLaterThan(pattern: RecordTypePattern, since: NodeTimestamp): LogPage {
        val typeFilter = pattern.whereClause
        // total is the summed size of all earlier matching rows, so a row is kept if it starts
        // within the page. With page size 100 and sizes 40, 50, 30, the totals are 0, 40 and 90,
        // and all three rows come back for toLogPage to trim.
        val sql = """SELECT rowid, $RECORD_COLS, total FROM (
            SELECT rowid, $RECORD_COLS, SUM(size) OVER (ORDER BY timestamp, nodeId) - size AS total 
            FROM tolr_records
            WHERE (timestamp, nodeId) > (@timestamp, @nodeId) $typeFilter
        ) WHERE total <= ${pageSize().value} ORDER BY timestamp, nodeId"""
        val params = listOf(
                "@timestamp" to since.timestamp.value,
                "@nodeId" to since.nodeId.value,
            ).appendPatternParam(pattern)
        val rows = db.execRead(sql, params)
        return rows.toLogPage()
    }

    override suspend fun listLatestPerNodeTimestamps(): Map<NodeId, HLCTimestamp> {
        val sql = "SELECT nodeId, MAX(timestamp) AS timestamp FROM tolr_records GROUP BY nodeId"
        val rows = db.execRead(sql)
        return rows.associate { row ->
            NodeId(row.getString("nodeId")) to HLCTimestamp(row.getLong("timestamp"))
        }
    }

    override suspend fun contains(nodeTimestamp: NodeTimestamp): Boolean {
        val params = listOf(
            "@timestamp" to nodeTimestamp.timestamp.value,
            "@nodeId" to nodeTimestamp.nodeId.value,
        )
        val rows = db.execRead(
            "SELECT 1 FROM tolr_records WHERE timestamp = @timestamp AND nodeId = @nodeId LIMIT 1",
            params
        )
        return rows.isNotEmpty()
    }

    override suspend fun findByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord? {
        val sql = "SELECT rowid, $RECORD_COLS FROM tolr_records WHERE timestamp = @timestamp AND nodeId = @nodeId LIMIT 1"
        val params = listOf(
            "@timestamp" to nodeTimestamp.timestamp.value,
            "@nodeId" to nodeTimestamp.nodeId.value,
        )
        val row = db.execRead(sql, params).singleOrNull() ?: return null
        return row.materializeLogRecord()
    }

    /**
     * Returns 0 on an empty table; insertIfMissing uses this value as the baseline for spotting
     * new rows.
     */
    override suspend fun getLargestRowId(): Long {
        return db.execRead(
            "SELECT IFNULL(MAX(rowid), 0) FROM tolr_records"
        ).singleLong()
    }

    /**
     * A leaf is a record that no row in tolr_record_parents names as a parent.
     */
    override suspend fun getLeafTimestamps(): Set<NodeTimestamp> {
        val sql = """SELECT r.timestamp, r.nodeId FROM tolr_records r
            LEFT JOIN tolr_record_parents rp ON r.timestamp = rp.parentTimestamp AND r.nodeId = rp.parentNodeId
            WHERE rp.parentTimestamp IS NULL
        """
        return db.execRead(sql).map { row -> row.toNodeTimestamp() }.toSet()
    }

    /**
     * Counts one node's records with a timestamp strictly greater than after.
     */
    override suspend fun countNodeRecordsAfter(filter: NodeId, after: HLCTimestamp): Int {
        val params = listOf("@nodeId" to filter.value, "@timestamp" to after.value)
        return db.execRead(
            "SELECT COUNT(rowid) FROM tolr_records WHERE nodeId = @nodeId AND timestamp > @timestamp",
            params
        ).singleInt()
    }

    /**
     * An empty map returns early, since the union below would otherwise be empty SQL.
     */
    override suspend fun listLaterThanNodeTimestamps(timestamps: Map<NodeId, HLCTimestamp>): List<LogRecord> {
        if (timestamps.isEmpty()) return emptyList()

        val union = (0..<timestamps.size)
            .joinToString(" UNION ALL ") { filterOnNodeIdAndLaterThanSql(it) }

        // Here total includes the row's own size, so only records that fit entirely within the
        // page size are returned.
        val sql = """SELECT rowid, $RECORD_COLS_EXCEPT_SIZE FROM (
            SELECT rowid, $RECORD_COLS_EXCEPT_SIZE, SUM(size) OVER (ORDER BY timestamp, nodeId) AS total FROM ($union)
        ) WHERE total <= ${pageSize().value} ORDER BY timestamp, nodeId"""

        // The index i pairs each entry's parameters with the i-th union branch, which is built
        // from the same range.
        val params = timestamps.entries.flatMapIndexed { i, entry ->
            listOf("@timestamp$i" to entry.value.value, "@nodeId$i" to entry.key.value)
        }

        return db.execRead(sql, params).materializeLogRecords()
    }

    /**
     * Record rows and parent rows are written in one write block.
     */
    override suspend fun insert(records: List<LogRecord>) {
        db.write {
            db.execBatchWrite(
                "INSERT INTO tolr_records ($RECORD_COLS) VALUES ($RECORD_PARAMS)",
                RECORD_PARAM_LIST,
                records.asSequence().map { it.toParamValues() },
            )
            db.execBatchWrite(
                "INSERT INTO tolr_record_parents ($PARENT_COLS) VALUES ($PARENT_PARAMS)",
                PARENT_PARAM_LIST,
                records.asSequence().flatMap { it.toParentParamValues() },
            )
            // The hook sends only after commit, so listeners never see records from a transaction
            // that did not commit.
            it.addPostCommitHook { _insertChannel.send(records) }
        }
    }

    /**
     * Returns how many records were new; records already stored are skipped by INSERT OR IGNORE.
     */
    override suspend fun insertIfMissing(records: List<LogRecord>): Int {
        return db.write {
            // Read inside the same write block, before inserting, so any row with a larger rowid
            // was added by this call.
            val preRowId = getLargestRowId()
            val affected = db.execBatchWrite(
                "INSERT OR IGNORE INTO tolr_records ($RECORD_COLS) VALUES ($RECORD_PARAMS)",
                RECORD_PARAM_LIST,
                records.asSequence().map { it.toParamValues() },
            ).toInt()
            // When nothing was new, no parent rows are written and no notification is sent.
            if (affected == 0) return@write 0
            db.execBatchWrite(
                "INSERT OR IGNORE INTO tolr_record_parents ($PARENT_COLS) VALUES ($PARENT_PARAMS)",
                PARENT_PARAM_LIST,
                records.asSequence().flatMap { it.toParentParamValues() },
            )
            // If every record was inserted, the input list is published as is. Otherwise only the
            // new rows are re-read and published, in rowid order.
            if (affected >= records.size) {
                it.addPostCommitHook { _insertChannel.send(records) }
            } else {
                val inserted = db.execRead(
                    "SELECT rowid, $RECORD_COLS_EXCEPT_SIZE FROM tolr_records WHERE rowid > @preRowId ORDER BY rowId",
                    listOf("@preRowId" to preRowId)
                ).materializeLogRecords()
                it.addPostCommitHook { _insertChannel.send(inserted) }
            }
            affected
        }
    }

    override suspend fun update(records: List<LogRecord>) {
        db.write {
            val affected = db.execBatchWrite(
                "UPDATE tolr_records SET $RECORD_UPDATE_SET_SQL WHERE timestamp = @timestamp AND nodeId = @nodeId",
                RECORD_PARAM_LIST,
                records.asSequence().map { it.toParamValues() },
            ).toInt()
            // With 5 records of which 4 match, this throws "could not find 1 of 5 records to
            // update". Parent links are not touched.
            check(affected == records.size) {
                "could not find ${(records.size - affected)} of ${records.size} records to update"
            }
        }
    }

    private suspend fun List<Map<String, Any?>>.toLogPage(): LogPage {
        // If the sum of the last row size and total is greater than the page size, we
        // conclude that there are more pages to fetch and return where the next page starts.
        val lastRow = lastOrNull()
        // With the rows above, 90 + 30 = 120 > 100, so the last row is dropped and the next cursor
        // is the second record. An empty list gives no more pages.
        val more = lastRow != null && (lastRow.getInt("size") + lastRow.getInt("total")) > pageSize().value
        if (!more) {
            return LogPage(null, materializeLogRecords())
        }
        // With more than one row, the last row overflows the page and is left for the next page.
        if (this.size != 1) {
            val result = dropLast(1).materializeLogRecords()
            return LogPage(result.last().nodeTimestamp, result)
        }
        // A single row larger than the page is still returned alone, so paging keeps moving
        // forward.
        val result = take(1).materializeLogRecords()
        return LogPage(result[0].nodeTimestamp, result)
    }
    private suspend fun Map<String, Any?>.materializeLogRecord(): LogRecord = listOf(this).materializeLogRecords()[0]

    /**
     * Turns rows into records with one extra query, whose IN list is built from literal
     * (timestamp, nodeId) tuples. The parent rows are then grouped by child for toLogRecord.
     */
    private suspend fun List<Map<String, Any?>>.materializeLogRecords(): List<LogRecord> {
        val sql = buildString {
            append("SELECT $PARENT_COLS FROM tolr_record_parents WHERE (timestamp, nodeId) IN (")
            this@materializeLogRecords.forEachIndexed { index, row ->
                val timestamp = row.getLong("timestamp")
                // quotes are doubled so the node id stays inside its string literal
                val nodeId = row.getString("nodeId").replace("'", "''")
                if (index > 0) append(',')
                append('(').append(timestamp).append(",'").append(nodeId).append("')")
            }
            append(')')
        }
        val parents = db.execRead(sql)
            .map { row -> row.toNodeTimestampParentPair() }
            .groupBy({ (nodeTimestamp, _) -> nodeTimestamp }) { (_, parentNodeTimestamp) -> parentNodeTimestamp }
        return this.map { row -> row.toLogRecord(parents) }
    }

    /**
     * Read from the provider on every call, so each query uses the current configuration.
     */
    private suspend fun pageSize(): PageSize = configurationProvider.getConfiguration().pageSize
}
