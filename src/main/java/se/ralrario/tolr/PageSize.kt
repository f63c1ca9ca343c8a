/*
 * Wraps a page size that init keeps within 19 to 5*1024*1024, throwing otherwise; the companion
 * offers the minimum, the maximum and a 512*1024 default.
 */
package se.ralrario.tolr

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PageSize private constructor(val value: Int) {
    companion object {
        private const val MIN = 19
        private const val MAX = 5 * 1024 * 1024

        val min = PageSize(MIN)
        val max = PageSize(MAX)
        val default: PageSize = PageSize(512 * 1024)
    }

    init {
        require(value in MIN..MAX) { "page size '$value' must be in range [$MIN, $MAX]" }
    }
}
