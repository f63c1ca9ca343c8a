/*
 * Builds projections that fold filtered log records into a value, starting from an initial state
 * and applying a step function.
 */
package se.ralrario.tolr

interface ProjectionFactory {
    fun <T> createProjection(
        id: ProjectionId,
        filter: RecordTypePattern,
        initial: T,
        step: suspend (projectionContext: ProjectionContext, previous: T, record: LogRecord) -> T
    ): Projection<T>

    fun requireTheseRecordsInProjections(records: List<LogRecord>)
}
