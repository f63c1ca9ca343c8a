// Stand-in for the maker's se.ralrario.datascope library, which cannot be had: helpers that read
// the rows that SqliteDatabase.execRead returns.
package se.ralrario.datascope

fun Map<String, Any?>.getLong(column: String): Long = (getValue(column) as Number).toLong()

fun Map<String, Any?>.getInt(column: String): Int = (getValue(column) as Number).toInt()

fun Map<String, Any?>.getString(column: String): String = getValue(column) as String

fun List<Map<String, Any?>>.singleLong(): Long = (single().values.single() as Number).toLong()

fun List<Map<String, Any?>>.singleInt(): Int = (single().values.single() as Number).toInt()
