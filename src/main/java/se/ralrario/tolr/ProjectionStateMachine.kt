/*
 * Folds log records from a channel into a projected value on a background coroutine, and lets
 * callers suspend until that value is ready. After each entry the coroutine stores a new
 * timestamp/value pair and pings a shared flow. value() rechecks the pair on each ping or every
 * 500 ms, and rethrows any projection exception.
 */
package se.ralrario.tolr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import org.slf4j.Logger

internal class ProjectionStateMachine<T>(
  recordStream: ReceiveChannel<StreamEntry>,
  coroutineScope: CoroutineScope,
  initial: T,
  step: suspend (ProjectionContext, T, LogRecord) -> T,
  private val getProjectionException: () -> Throwable?,
  private val requiredTimestamp: () -> NodeTimestamp,
  id: ProjectionId,
  logger: Logger
) : Projection<Pair<NodeTimestamp, T>> {
  @Volatile private var current: Pair<NodeTimestamp, T> = NodeTimestamp.initial to initial
  @Volatile private var allPagesProjected: Boolean = false
  /**
   * One extra slot with DROP_OLDEST means tryEmit never fails and pending pings merge, but with no
   * replay a ping sent before a waiter subscribes is lost.
   */
  private val newRecordPing = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, BufferOverflow.DROP_OLDEST)

  init {
    coroutineScope.launch {
      for (e in recordStream) {
        when (e) {
          is StreamEntry.NewRecord ->
            current = e.record.nodeTimestamp to step(POSSIBLY_LAST_RECORD_CTX, current.second, e.record)
          is StreamEntry.Page -> {
            e.page.records.forEachIndexed { i, r ->
              val ctx = if (i < e.page.records.size - 1) MORE_RECORDS_AVAIL_CTX else POSSIBLY_LAST_RECORD_CTX
              current = r.nodeTimestamp to step(ctx, current.second, r)
            }
            if (e.page.next == null) {
              allPagesProjected = true
              logger.debug("all existing database data is now projected for $id")
            }
          }
        }
        newRecordPing.tryEmit(Unit)
      }
    }
  }

  override suspend fun value(): Pair<NodeTimestamp, T> {
    while (true) {
      getProjectionException()?.let { throw it }
      val c = current
      // With current at t5 and t7 required, this waits and then loops.
      if (!allPagesProjected || c.first < requiredTimestamp())
        withTimeoutOrNull(500) { newRecordPing.first() }
        // a ping may also come from notifyNewException
      else
        return c
    }
  }

  /**
   * Wakes up callers waiting in [value] so that they check the projection exception again.
   */
  fun notifyNewException() {
    newRecordPing.tryEmit(Unit)
  }
}
