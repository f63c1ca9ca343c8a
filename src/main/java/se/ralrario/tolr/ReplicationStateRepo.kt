package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp

private const val latestLocalRecordUploadTimestampKey = "latestLocalRecordUploadTimestamp"

interface ReplicationStateRepo {

    suspend fun getLatestLocalRecordUploadTimestamp(): HLCTimestamp?
    suspend fun checkpointLatestLocalRecordUpload(latestLocalRecordUploadTs: HLCTimestamp)
}
