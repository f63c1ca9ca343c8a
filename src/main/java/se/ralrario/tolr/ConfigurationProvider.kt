/*
 * Declares a suspending source of the node's Configuration.
 */
package se.ralrario.tolr

interface ConfigurationProvider {
    suspend fun getConfiguration(): Configuration
}
