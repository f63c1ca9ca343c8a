/*
 * Wraps a record type string and validates it on construction: it must not be blank, must be 1 to
 * 100 characters long, and may use only validChars. It converts to a pattern.
 */
package se.ralrario.tolr

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class RecordType(val value: String) {
    companion object {
        /**
         * Spliced into regex character classes, with '-' last so it stays a literal.
         */
        const val validChars = "a-zA-Z0-9!@#%&/|)(=+~_.:,;<>-"

        private val validation = Regex("^[${validChars}]{1,100}$")
    }

    init {
        require(value.isNotBlank()) { "blank record type" }
        require(validation.matches(value)) { "invalid record type: $value" }
    }

    internal fun requireNotInternal() =
        apply { require(!value.startsWith('_')) { "record type mustn't start with underscore" } }

    fun toPattern() = RecordTypePattern(value)
}
