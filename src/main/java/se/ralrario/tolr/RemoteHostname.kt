/*
 * Wraps a remote hostname that is accepted only if it matches NodeId's validation regex.
 */
package se.ralrario.tolr

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class RemoteHostname(val value: String) {
    init {
        require(NodeId.validation.matches(value)) { "invalid remote hostname: $value" }
    }
}
