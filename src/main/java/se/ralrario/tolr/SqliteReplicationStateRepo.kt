package se.ralrario.tolr

import se.ralrario.datascope.keyvalue.KeyValueRepo
import se.ralrario.time.HLCTimestamp

class SqliteReplicationStateRepo(private val kv: KeyValueRepo) : ReplicationStateRepo {

    /**
     * Null until the first upload has been checkpointed.
     */
    override suspend fun getLatestLocalRecordUploadTimestamp(): HLCTimestamp? =
        kv.getLong("latestLocalRecordUploadTimestamp")?.let(::HLCTimestamp)

    override suspend fun checkpointLatestLocalRecordUpload(latestLocalRecordUploadTs: HLCTimestamp) {
        // the checkpoint only ever moves forward
        val latest = kv.getLong("latestLocalRecordUploadTimestamp")
        if (latest != null && latestLocalRecordUploadTs.value <= latest) return

        kv.putLong("latestLocalRecordUploadTimestamp", latestLocalRecordUploadTs.value)
    }
}
