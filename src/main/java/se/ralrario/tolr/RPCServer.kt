package se.ralrario.tolr

interface RPCServer {
    /**
     * Suspending handler for one inbound payload; the result may be null.
     */
    suspend fun handle(inData: String): String?
}
