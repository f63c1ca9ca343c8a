package se.ralrario.tolr

/**
 * Similar to [map] but the transform function also takes the previous mapped element as a parameter
 */
inline fun <T, R> Collection<T>.lookBackMap(transform: (previousElement: R?, T) -> R): List<R> {
    // Null for the first element, then the result of the previous transform.
    var previousElement: R? = null
    return map { element ->
        transform(previousElement, element).also {
            previousElement = it
        }
    }
}
