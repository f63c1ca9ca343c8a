/*
 * Declares the storage contract for log records, along with the SQL pieces and row mappers an
 * implementation builds on. Column name lists are joined into column lists, named parameter lists
 * and an update SET clause. Records live in tolr_records, and parent links are rows of child
 * timestamp, child node id, parent timestamp and parent node id. toParamValues and
 * toParentParamValues emit values in the same order as RECORD_COL_LIST and PARENT_COL_LIST, so
 * each value lines up with its named parameter. toLogRecord rebuilds a record from one row plus a
 * map of parents keyed by child node timestamp.
 */
package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp
import se.ralrario.datascope.getLong
import se.ralrario.datascope.getString

/**
 * A repository for [LogRecord]s.
 *
 */
interface LogRecordRepo {
    /**
     * A channel that signals inserts.
     *
     */
    val insertChannel: FanoutReceiveChannel

    suspend fun insert(records: List<LogRecord>)

    /**
     * Get the largest Rowid.
     */
    suspend fun getLargestRowId(): Long

    /**
     * List leaf timestamps.
     *
     * A leaf is a [LogRecord] with no other [LogRecord] claiming them as parent.
     */
    suspend fun getLeafTimestamps(): Set<NodeTimestamp>

    suspend fun listLatestPerNodeTimestamps(): Map<NodeId, HLCTimestamp>

    suspend fun listByTypeLaterThan(
        pattern: RecordTypePattern,
        since: NodeTimestamp,
    ): LogPage

    suspend fun insertIfMissing(records: List<LogRecord>): Int

    /**
     * List records later than the given per-node timestamps.
     *
     */
    suspend fun listLaterThanNodeTimestamps(timestamps: Map<NodeId, HLCTimestamp>): List<LogRecord>

    /**
     * Find a record by its timestamp.
     *
     */
    suspend fun findByTimestamp(nodeTimestamp: NodeTimestamp): LogRecord?

    /**
     * Count the number of records matching [filter] after [after].
     */
    suspend fun countNodeRecordsAfter(
        filter: NodeId,
        after: HLCTimestamp,
    ): Int

    suspend fun update(records: List<LogRecord>)

    /**
     * Does the log contain the given timestamp.
     */
    suspend fun contains(nodeTimestamp: NodeTimestamp): Boolean
}

private const val COL_ROWID = "rowid"
private const val COL_TIMESTAMP = "timestamp"
private const val COL_NODE_ID = "nodeId"
private const val COL_PARENT_TIMESTAMP = "parentTimestamp"
private const val COL_PARENT_NODE_ID = "parentNodeId"
private const val COL_TYPE = "type"
private const val COL_PAYLOAD = "payload"
private const val COL_SIZE = "size"
/**
 * The order here fixes the value order in toParamValues, so changing one means changing the other.
 */
private val RECORD_COL_LIST = listOf(
    COL_TIMESTAMP,
    COL_NODE_ID,
    COL_TYPE,
    COL_PAYLOAD,
    COL_SIZE
)
private val PARENT_COL_LIST = listOf(COL_TIMESTAMP, COL_NODE_ID, COL_PARENT_TIMESTAMP, COL_PARENT_NODE_ID)
internal val RECORD_COLS = RECORD_COL_LIST.joinToString()
internal val PARENT_COLS = PARENT_COL_LIST.joinToString()
/**
 * Yields "timestamp, nodeId, type, payload".
 */
internal val RECORD_COLS_EXCEPT_SIZE = RECORD_COL_LIST.filterNot { it == COL_SIZE }.joinToString()
private val RECORD_UPDATE_COL_LIST = listOf(COL_TYPE, COL_PAYLOAD, COL_SIZE)
internal val RECORD_UPDATE_SET_SQL = RECORD_UPDATE_COL_LIST.joinToString { "$it = @$it" }
internal val PARENT_PARAMS = PARENT_COL_LIST.joinToString { "@$it" }

internal val RECORD_PARAMS = RECORD_COL_LIST.joinToString { "@$it" }
internal val RECORD_PARAM_LIST = RECORD_COL_LIST.map { "@$it" }
internal val PARENT_PARAM_LIST = PARENT_COL_LIST.map { "@$it" }

/**
 * Reads the rowid column, so the row must have been selected with rowid. A record with no entry in
 * allParents gets an empty parent set.
 */
internal fun Map<String, Any?>.toLogRecord(allParents: Map<NodeTimestamp, List<NodeTimestamp>>): LogRecord {
    val nodeTimestamp = toNodeTimestamp()
    // Converting to a set collapses duplicate parent rows.
    val parents = allParents[nodeTimestamp]?.toSet() ?: emptySet()

    return LogRecord(
        nodeTimestamp = nodeTimestamp,
        parents = parents,
        type = RecordType(getString(COL_TYPE)),
        payload = RecordPayload(getString(COL_PAYLOAD)),
        rowId = getLong(COL_ROWID)
    )
}

internal fun Map<String, Any?>.toNodeTimestampParentPair(): Pair<NodeTimestamp, NodeTimestamp> =
    Pair(toNodeTimestamp(), toParentNodeTimestamp())

internal fun Map<String, Any?>.toNodeTimestamp(): NodeTimestamp =
    NodeTimestamp(
        HLCTimestamp(getLong(COL_TIMESTAMP)),
        NodeId(getString(COL_NODE_ID))
    )

private fun Map<String, Any?>.toParentNodeTimestamp(): NodeTimestamp =
    NodeTimestamp(
        HLCTimestamp(getLong(COL_PARENT_TIMESTAMP)),
        NodeId(getString(COL_PARENT_NODE_ID))
    )

/**
 * Stores the computed size next to the other columns, in RECORD_COL_LIST order.
 */
internal fun LogRecord.toParamValues() = listOf<Any>(
    nodeTimestamp.timestamp.value,
    nodeTimestamp.nodeId.value,
    type.value,
    payload.value,
    size
)

/**
 * Produces one value list per parent, each one starting with the child's own timestamp and node
 * id. A record without parents produces no parent rows.
 */
internal fun LogRecord.toParentParamValues() =
    parents.map { p -> listOf<Any>(timestamp.value, nodeId.value, p.timestamp.value, p.nodeId.value) }

internal fun filterOnNodeIdAndLaterThanSql(paramIdx: Int) =
    "SELECT $COL_ROWID, $RECORD_COLS FROM tolr_records " +
        "WHERE $COL_TIMESTAMP > @$COL_TIMESTAMP$paramIdx " +
        "AND $COL_NODE_ID = @$COL_NODE_ID$paramIdx"

private const val PARAM_PATTERN = "@pattern"

/**
 * Match-all adds no condition, and a wildcard pattern uses GLOB rather than equality. The clause
 * begins with AND, so it must follow an existing WHERE condition.
 */
internal val RecordTypePattern.whereClause
    get() = when {
        isMatchAll() -> ""
        hasWildcard() -> "AND $COL_TYPE GLOB $PARAM_PATTERN"
        else -> "AND $COL_TYPE = $PARAM_PATTERN"
    }

internal fun List<Pair<String, Any>>.appendPatternParam(pattern: RecordTypePattern): List<Pair<String, Any>> =
    if (pattern.isMatchAll()) this else this + (PARAM_PATTERN to pattern.value)
