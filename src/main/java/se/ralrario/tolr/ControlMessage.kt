/*
 * Enumerates two internal control signals, visible only within this module.
 */
package se.ralrario.tolr

internal enum class ControlMessage {
    StartProcessingAppendOrderRecords,
    RecordOutOfOrder,
}
