/*
 * Holds a record type pattern in which '*' matches any run of characters. It is validated like
 * RecordType but also allows '*', and compiles once into an anchored regex that tests record
 * types.
 */
package se.ralrario.tolr

data class RecordTypePattern(val value: String) {
    companion object {
        private val validation = Regex("^[*${RecordType.validChars}]{1,100}$")

        val MATCH_ALL = RecordTypePattern("*")
    }

    init {
        require(value.isNotBlank()) { "blank record type pattern" }
        require(validation.matches(value)) { "invalid record type pattern: $value" }
    }

    internal fun requireNotInternal() =
        apply { require(!value.startsWith('_')) { "record type pattern mustn't start with underscore" } }

    /**
     * Compiled once per instance. For example, "a*.b" becomes ^a.*\.b$, which matches "ax.b" but
     * not "axb".
     */
    private val regex = toRegex()

    override fun toString() = value

    internal fun matches(type: RecordType) = regex.matches(type.value)
    internal fun hasWildcard() = value.contains('*')
    /**
     * True for any all-'*' value such as "**", whose regex also matches every type.
     */
    internal fun isMatchAll() = value.all { it == '*' }

    // '*' matches any sequence; other regex metacharacters allowed in patterns are escaped
    private fun toRegex() =
        value.flatMap { c ->
            when (c) {
                '(' -> listOf('\\', '(')
                ')' -> listOf('\\', ')')
                '*' -> listOf('.', '*')
                '+' -> listOf('\\', '+')
                '.' -> listOf('\\', '.')
                '|' -> listOf('\\', '|')
                else -> listOf(c)
            }
        }.joinToString("").let { Regex("^$it$") }
}
