/*
 * Stores and reads back one upload checkpoint timestamp; the getter may return null.
 */
package se.ralrario.tolr

import se.ralrario.time.HLCTimestamp

interface ReplicationStateRepo {

    suspend fun getLatestLocalRecordUploadTimestamp(): HLCTimestamp?
    suspend fun checkpointLatestLocalRecordUpload(latestLocalRecordUploadTs: HLCTimestamp)
}
