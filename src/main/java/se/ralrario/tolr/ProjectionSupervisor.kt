/*
 * Keeps a state T built up from log records that match a filter, and serves it through value()
 * together with a NodeTimestamp. One coroutine, launched in the supervisor scope, owns an active
 * ProjectionChannel and loops on select over the control messages of the active channel and of any
 * candidate channel. When the active channel reports an out-of-order record, a fresh candidate is
 * started from the initial state, cancelling any earlier candidate. Once the candidate reports
 * that it has started append-order processing, it replaces the active channel, which is then
 * cancelled.
 */
package se.ralrario.tolr

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import org.slf4j.Logger

class ProjectionSupervisor<T>(
    private val filter: RecordTypePattern, supervisorScope: CoroutineScope,
    private val initial: T,
    step: suspend (ProjectionContext, T, LogRecord) -> T,
    recordRepo: LogRecordRepo,
    logger: Logger,
    id: ProjectionId,
    onProjectionException: (ProjectionId) -> Unit,
    private val requiredTimestamp: (recordPattern: RecordTypePattern) -> NodeTimestamp) : Projection<Pair<NodeTimestamp, T>> {
    /**
     * Read by value() and the exception handler from other threads, and reassigned whenever a
     * candidate is swapped in.
     */
    @Volatile
    private lateinit var activeProjection: ProjectionChannel<T>

    @Volatile
    private var candidateProjection: ProjectionChannel<T>? = null

    @Volatile
    private var projectionException: Throwable? = null

    init {
        // An exception from the loop is stored where both channels can read it through
        // getProjectionException, and the active channel is notified.
        val coroExceptHandler = CoroutineExceptionHandler { _, exception ->
            // The id is freed before the exception is published, so a caller that sees value()
            // throw can start a projection with the same id at once.
            onProjectionException(id)
            projectionException = exception
            activeProjection.notifyNewException()
            logger.error(
                "Projection $id aborted due to ${exception::class.java}, will be propagated on next value() call.",
                exception
            )
        }

        // UNDISPATCHED runs the block in the calling thread until its first suspension, which is
        // the select. So activeProjection is assigned before the constructor returns, and value()
        // and the handler can read it.
        supervisorScope.launch(coroExceptHandler, CoroutineStart.UNDISPATCHED) {
            activeProjection =
                ProjectionChannel(
                    this,
                    initial,
                    step,
                    recordRepo,
                    filter,
                    this@ProjectionSupervisor::getProjectionException,
                    this@ProjectionSupervisor::getRequiredTimestamp,
                    id,
                    logger
                )
            while (true) {
                // Clauses are registered again on each pass, so a candidate created in the
                // previous pass is listened to.
                select {
                    activeProjection.onControlReceive { controlMessage ->
                        when (controlMessage) {
                            ControlMessage.StartProcessingAppendOrderRecords -> {
                                logger.debug("first active $id projection database read complete")
                            }
                            ControlMessage.RecordOutOfOrder -> {
                                // Restart is true only when a candidate already exists, for
                                // example when a second out-of-order record arrives before the
                                // first candidate has caught up.
                                val restart = candidateProjection != null
                                candidateProjection?.cancel()
                                candidateProjection = ProjectionChannel(
                                    this@launch,
                                    initial,
                                    step,
                                    recordRepo,
                                    filter,
                                    this@ProjectionSupervisor::getProjectionException,
                                    this@ProjectionSupervisor::getRequiredTimestamp,
                                    id,
                                    logger
                                )
                                logger.debug(
                                    "active of $id received out of order record -> ${if (restart) "restarted" else "started"} candidate projection"
                                )
                            }
                        }
                    }
                    // The candidate is captured at registration time and swapped in once it has caught up
                    candidateProjection?.let { currentCandidateProjection ->
                        currentCandidateProjection.onControlReceive { controlMessage ->
                            when (controlMessage) {
                                ControlMessage.StartProcessingAppendOrderRecords -> {
                                    // The field points to the candidate before the old channel is
                                    // cancelled, so value() calls made after this moment read the
                                    // new channel.
                                    val oldActiveProjection = activeProjection
                                    activeProjection = currentCandidateProjection
                                    candidateProjection = null
                                    oldActiveProjection.cancel()
                                    logger.debug("candidate of $id caught up and swapped in!")
                                }
                                // Out-of-order reports from a candidate are ignored, and only the
                                // active channel starts candidates.
                                ControlMessage.RecordOutOfOrder -> { }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to whichever channel is active when the call is made.
     */
    override suspend fun value(): Pair<NodeTimestamp, T> {
        return activeProjection.value()
    }

    private fun getProjectionException(): Throwable? = projectionException

    /**
     * Binds the filter so that channels get a supplier that takes no arguments.
     */
    private fun getRequiredTimestamp(): NodeTimestamp = requiredTimestamp(filter)
}
