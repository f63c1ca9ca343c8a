/*
 * Tells a step whether further records are known to follow.
 */
package se.ralrario.tolr

data class ProjectionContext(val moreRecordsAvailable: Boolean)
