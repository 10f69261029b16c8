/*
 * Converts UUID<Any> values to and from plain strings for kotlinx.serialization, so they appear as
 * bare text in any format using this serializer.
 */
package hu.obmetix.z2.commons.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UUIDStringSerializer : KSerializer<UUID<Any>> {
    /**
     * Declaring a primitive STRING kind tells formats to expect a single string value, not a
     * structured object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): UUID<Any> = UUID(decoder.decodeString())
    /**
     * Round trips depend on toString producing text that the UUID string constructor in
     * deserialize accepts.
     */
    override fun serialize(encoder: Encoder, value: UUID<Any>) = encoder.encodeString(value.toString())
}
