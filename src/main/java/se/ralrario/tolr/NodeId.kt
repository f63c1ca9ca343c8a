/*
 * Wraps a node identifier checked at construction and ordered by its string.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class NodeId(val value: String) : Comparable<NodeId> {
    init {
        // Either failed check throws IllegalArgumentException; "a-" fails because a label cannot
        // end with a hyphen.
        require(value.length in 1..100) { "bad node id length: ${value.length}" }
        require(value.matches(validation)) { "invalid nodeId: $value" }
    }

    /**
     * Plain string order, so "10" sorts before "9".
     */
    override fun compareTo(other: NodeId) = value.compareTo(other.value)

    override fun toString() = value

    companion object {
        // DNS compliant with 1-character minimum name
        internal val validation =
            """^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\-]*[a-zA-Z0-9])\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\-]*[A-Za-z0-9])$""".toRegex()

        internal val zero = NodeId("0")
    }
}
