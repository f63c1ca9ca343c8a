/*
 * Publishes log records, one at a time or as a collection, and may suspend.
 */
package se.ralrario.tolr

interface FanoutSendChannel {
    suspend fun send(record: LogRecord)

    suspend fun send(records: Collection<LogRecord>)
}
