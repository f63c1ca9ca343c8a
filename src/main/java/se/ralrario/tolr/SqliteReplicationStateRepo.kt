/*
 * Stores the HLC timestamp of the latest locally uploaded record as a long in a key-value store,
 * and reads it back as an HLCTimestamp, or null if nothing has been stored yet.
 */
package se.ralrario.tolr

import se.ralrario.datascope.keyvalue.KeyValueRepo
import se.ralrario.time.HLCTimestamp

private const val latestLocalRecordUploadTimestampKey = "latestLocalRecordUploadTimestamp"

class SqliteReplicationStateRepo(private val kv: KeyValueRepo) : ReplicationStateRepo {

    override suspend fun getLatestLocalRecordUploadTimestamp(): HLCTimestamp? =
        kv.getLong(latestLocalRecordUploadTimestampKey)?.let(::HLCTimestamp)

    override suspend fun checkpointLatestLocalRecordUpload(latestLocalRecordUploadTs: HLCTimestamp) {
        // the checkpoint only ever moves forward
        val latest = kv.getLong(latestLocalRecordUploadTimestampKey)
        // Equal or older values are ignored: with 100 stored, 90 or 100 leaves it at 100 and only
        // 101 overwrites. A null read means no checkpoint exists, so the first call always writes.
        if (latest != null && latestLocalRecordUploadTs.value <= latest) return

        kv.putLong(latestLocalRecordUploadTimestampKey, latestLocalRecordUploadTs.value)
    }
}
