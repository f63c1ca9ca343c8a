/*
 * Creates log-record projections and tracks, per record-type filter, the highest node timestamp
 * that projections using that filter must reach. createProjection registers the id and filter,
 * builds a supervisor in a shared scope, and wraps it in a timestamp-order guard.
 * requireTheseRecordsInProjections raises the stored timestamps, which supervisors read back
 * through getRequiredTimestampFor.
 */
package se.ralrario.tolr

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.slf4j.Logger

class ProjectionFactoryImpl(
    coroutineScope: CoroutineScope,
    private val recordRepo: LogRecordRepo,
    private val logger: Logger,
) : ProjectionFactory {

    private val runningProjectionIds: MutableSet<ProjectionId> = ConcurrentHashMap.newKeySet()

    private val requiredProjectionTimestamps = ConcurrentHashMap<RecordTypePattern, NodeTimestamp>()

    /**
     * The SupervisorJob is parented to the caller's job, so one failing projection coroutine does
     * not cancel its siblings, while cancelling the caller's scope still cancels all of them.
     */
    private val projectionFactoryScope = CoroutineScope(
        coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[Job])
    )

    override fun <T> createProjection(
        id: ProjectionId,
        filter: RecordTypePattern,
        initial: T,
        step: suspend ProjectionContext.(T, LogRecord) -> T,
    ): Projection<T> {
        // A duplicate id throws IllegalArgumentException; the id is freed again only by
        // onProjectionException.
        require(runningProjectionIds.add(id)) { "Projection $id is already running." }
        // putIfAbsent keeps any timestamp already raised for this filter by an earlier projection.
        requiredProjectionTimestamps.putIfAbsent(filter, NodeTimestamp.initial)

        val supervisor = ProjectionSupervisor(
            filter = filter,
            supervisorScope = projectionFactoryScope,
            initial = initial,
            step = step,
            recordRepo = recordRepo,
            logger = logger,
            id = id,
            onProjectionException = this::onProjectionException,
            requiredTimestamp = this::getRequiredTimestampFor
        )
        val projection = TimestampOrderGuardProjectionDecorator(supervisor, initial)
        logger.debug("projection $id started")
        return projection
    }

    override fun requireTheseRecordsInProjections(records: List<LogRecord>) {
        if (records.isEmpty()) return
        // Only filters already registered by createProjection are updated, and never downward: a
        // filter at t5 with matching records at t3 and t7 becomes t7.
        requiredProjectionTimestamps.replaceAll { filterPattern, previousTs ->
            records.filter { filterPattern.matches(it.type) }
                .map { it.nodeTimestamp }
                .maxOrNull()
                .let {
                    if (it == null) previousTs
                    else previousTs.coerceAtLeast(it)
                }
        }
    }

    private fun onProjectionException(id: ProjectionId) {
        runningProjectionIds.remove(id)
    }

    internal fun getRequiredTimestampFor(filterPattern: RecordTypePattern): NodeTimestamp =
        requiredProjectionTimestamps[filterPattern] ?: NodeTimestamp.initial
}
