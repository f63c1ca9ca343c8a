/*
 * Subscribes to log records matching a type pattern, and unsubscribes by channel.
 */
package se.ralrario.tolr

import kotlinx.coroutines.channels.ReceiveChannel

interface FanoutReceiveChannel {
    fun startReceiving(filter: RecordTypePattern): ReceiveChannel<LogRecord>

    fun stopReceiving(channel: ReceiveChannel<LogRecord>)
}
