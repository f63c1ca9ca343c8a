package se.ralrario.tolr

interface DatabaseMigrator {
    /**
     * The Int.MAX_VALUE default means no limit on how many run.
     */
    suspend fun migrate(nbrOfMigrationsToRun: Int = Int.MAX_VALUE)
}
