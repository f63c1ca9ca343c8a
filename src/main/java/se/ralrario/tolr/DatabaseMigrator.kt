/*
 * Declares a suspending database migrator and the shared schema named tolr.
 */
package se.ralrario.tolr

import se.ralrario.datascope.DatabaseSchema

interface DatabaseMigrator {
    suspend fun migrate(nbrOfMigrationsToRun: Int = Int.MAX_VALUE)
}

val SCHEMA = DatabaseSchema("tolr")
