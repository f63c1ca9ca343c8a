/*
 * Wraps a projection id, rejecting values that are not 1 to 100 letters, digits, '_', '.' or '/'.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class ProjectionId(val value: String) {
    init {
        require(validation.matches(value)) { "invalid projection id: $value" }
    }

    companion object {
        private val validation = Regex("^[_./a-zA-Z0-9]{1,100}$")
    }
}
