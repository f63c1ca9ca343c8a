/*
 * Tests that a FanoutChannel send blocked by one full receiver finishes once that receiver stops,
 * and that the other receivers still get every record it sends.
 */
package se.ralrario.tolr

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

class FanoutChannelTest {
    @Test
    fun `a send waiting on a receiver that stops completes, and other receivers still get the record`() = nodesTest {
        val fanout = FanoutChannel(capacity = 1)
        // stopping never reads, so at capacity 1 the first record leaves it no room for more.
        val stopping = fanout.startReceiving(RecordTypePattern.MATCH_ALL)
        val staying = fanout.startReceiving(RecordTypePattern("t"))
        val record = LogRecord(NodeTimestamp.fromString("1.a"), emptySet(), RecordType("t"), RecordPayload("p"))
        fanout.send(record)
        staying.receive()

        // Started undispatched, so the send runs until it suspends before stopReceiving is called.
        val waiting = scope.async(start = CoroutineStart.UNDISPATCHED) { fanout.send(listOf(record, record)) }
        fanout.stopReceiving(stopping)
        assertEquals(listOf(record, record), listOf(staying.receive(), staying.receive()))
        waiting.await()
    }
}
