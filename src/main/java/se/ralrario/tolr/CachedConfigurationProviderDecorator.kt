/*
 * Fetches the configuration from the wrapped provider once, then returns the cached instance on
 * later calls.
 */
package se.ralrario.tolr

class CachedConfigurationProviderDecorator(
    private val inner: ConfigurationProvider,
) : ConfigurationProvider {
    /**
     * Volatile makes the cached value visible across threads.
     */
    @Volatile
    private var cachedConfiguration: Configuration? = null

    override suspend fun getConfiguration(): Configuration =
        cachedConfiguration ?: inner.getConfiguration().also {
            cachedConfiguration = it
        }
}
