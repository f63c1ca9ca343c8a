package se.ralrario.tolr

interface RPCServer {
    /**
     * Suspending handler for one inbound payload; returns the serialized reply.
     */
    suspend fun handle(inData: String): String
}
