/*
 * Returns the same Configuration, fixed at construction, on every call.
 */
package se.ralrario.tolr

class StaticConfigurationProvider(private val configuration: Configuration) : ConfigurationProvider {
    override suspend fun getConfiguration() = configuration
}
