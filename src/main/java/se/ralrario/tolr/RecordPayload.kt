/*
 * Wraps a record's payload string as a serializable inline value.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class RecordPayload(val value: String)
