/*
 * Suspending call that sends a string payload to a remote host and may return no reply.
 */
package se.ralrario.tolr

interface RPCClient {
    suspend fun call(remote: RemoteHostname, outData: String): String?
}
