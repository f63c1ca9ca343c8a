/*
 * Tags each stream item as either a whole LogPage or one new LogRecord, and lets a when over them
 * be exhaustive.
 */
package se.ralrario.tolr

internal sealed interface StreamEntry {
    data class Page(val page: LogPage) : StreamEntry
    data class NewRecord(val record: LogRecord) : StreamEntry
}
