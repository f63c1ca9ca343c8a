package se.ralrario.tolr

import kotlinx.coroutines.channels.SendChannel

/**
 * Request to trigger a replication run.
 */
internal data class TriggerRequest(
    /**
     * Optional response channel.
     */
    val responseChannel: SendChannel<Unit>?,
    /**
     * Retry policy, per request.
     */
    val retryPolicy: RetryPolicy = DEFAULT_RETRY_POLICY,
) {
    companion object {
        /**
         * Shared request that sends no response and uses the default retry policy.
         */
        val noResponse = TriggerRequest(null)
    }
}
