// Stand-in for the maker's se.ralrario.datascope library, which cannot be had: names a schema,
// under which migrations and key-value entries are recorded.
package se.ralrario.datascope

data class DatabaseSchema(val name: String)
