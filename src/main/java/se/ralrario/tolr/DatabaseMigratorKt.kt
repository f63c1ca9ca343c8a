@file:JvmName("DatabaseMigratorKt")

package se.ralrario.tolr

import se.ralrario.datascope.DatabaseSchema

/**
 * Single schema named tolr, shared by this package's database code.
 */
val SCHEMA = DatabaseSchema("tolr")
