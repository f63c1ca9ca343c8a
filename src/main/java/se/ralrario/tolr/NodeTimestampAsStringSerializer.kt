/*
 * Lets kotlinx.serialization encode a NodeTimestamp as one string primitive, writing its toString
 * form and reading it back through fromString, which throws if there is no dot or the timestamp
 * part is not a number.
 */
package se.ralrario.tolr

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object NodeTimestampAsStringSerializer : KSerializer<NodeTimestamp> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("NodeTimestamp", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: NodeTimestamp) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): NodeTimestamp =
        NodeTimestamp.fromString(decoder.decodeString())
}
