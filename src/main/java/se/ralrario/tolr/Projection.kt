/*
 * Streams the records that match a filter into a projection. Stored records go first, page by
 * page, then records inserted later. One control message marks the switch to inserted records, and
 * another flags inserts that arrive out of order.
 */
package se.ralrario.tolr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

interface Projection<T> {
    suspend fun value(): T
}

internal val MORE_RECORDS_AVAIL_CTX = ProjectionContext(true)
internal val POSSIBLY_LAST_RECORD_CTX = ProjectionContext(false)

internal fun startStreamingRecords(
  recordStreamChannel: SendChannel<StreamEntry>,
  controlChannel: SendChannel<ControlMessage>,
  coroutineScope: CoroutineScope,
  recordRepo: LogRecordRepo,
  filter: RecordTypePattern
) {
  coroutineScope.launch {
    // Taking the row id before listing lets rows appended while paging be recognised later, so
    // they are not sent twice.
    val preStreamRowId = recordRepo.getLargestRowId()
    val newlyAppendedInStream = mutableSetOf<NodeTimestamp>()
    // Subscribing before listing ensures no insert is lost between the paged read and the live
    // phase.
    val newRecordsChannel = recordRepo.insertChannel.startReceiving(filter)
    var highestTimestamp: NodeTimestamp? = null
    try {
      recordRepo.listByType(filter).collect { page ->
        recordStreamChannel.send(StreamEntry.Page(page))
        newlyAppendedInStream
          .addAll(page.listTimestampsAppendedAfter(preStreamRowId))
        page.records.lastOrNull()?.let {
          highestTimestamp = it.nodeTimestamp
        }
      }

      controlChannel.send(ControlMessage.StartProcessingAppendOrderRecords)

      for (newRecord in newRecordsChannel) {
        // already delivered as part of a page
        if (newlyAppendedInStream.contains(newRecord.nodeTimestamp)) {
          continue
        }

        // A live record that is not newer than the last one sent cannot be applied in order, so
        // the consumer gets a control message instead of the record.
        if (highestTimestamp?.let { newRecord.nodeTimestamp <= it } == true) {
          controlChannel.send(ControlMessage.RecordOutOfOrder)
          continue
        }

        recordStreamChannel.send(StreamEntry.NewRecord(newRecord))
        highestTimestamp = newRecord.nodeTimestamp
      }
    } finally {
      recordRepo.insertChannel.stopReceiving(newRecordsChannel)
    }
  }
}
