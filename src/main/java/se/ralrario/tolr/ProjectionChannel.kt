/*
 * Connects a record stream to a ProjectionStateMachine. Construction starts streaming into a
 * two-slot entry channel, which the state machine consumes. Control messages go to a one-slot
 * channel, which callers read in a select through onControlReceive.
 */
package se.ralrario.tolr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.SelectClause1
import org.slf4j.Logger

internal class ProjectionChannel<T>(
    coroutineScope: CoroutineScope,
    initial: T,
    step: suspend (ProjectionContext, T, LogRecord) -> T,
    recordRepo: LogRecordRepo,
    filter: RecordTypePattern,
    getProjectionException: () -> Throwable?,
    requiredTimestamp: () -> NodeTimestamp,
    id: ProjectionId,
    logger: Logger
) : Projection<Pair<NodeTimestamp, T>> {
    private val controlChannel = Channel<ControlMessage>(1)

    private val projectionChannel: Channel<StreamEntry> = Channel(2)

    init {
        startStreamingRecords(projectionChannel, controlChannel, coroutineScope, recordRepo, filter)
    }

    val onControlReceive: SelectClause1<ControlMessage> get() = controlChannel.onReceive

    private val projectionStateMachine: ProjectionStateMachine<T> = ProjectionStateMachine(
        projectionChannel, coroutineScope, initial, step, getProjectionException, requiredTimestamp, id, logger
    )

    override suspend fun value(): Pair<NodeTimestamp, T> = projectionStateMachine.value()

    /**
     * After cancelling both channels, the streaming coroutine's next send throws, which runs its
     * finally block and unsubscribes it from inserts.
     */
    fun cancel() {
        projectionChannel.cancel()
        controlChannel.cancel()
    }

    fun notifyNewException() {
        projectionStateMachine.notifyNewException()
    }
}
