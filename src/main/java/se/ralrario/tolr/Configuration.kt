package se.ralrario.tolr

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

data class Configuration(
    val localNodeId: NodeId,
    // Any Tolr nodes to fetch log records from
    private val remoteHostnames: Set<RemoteHostname>,
    // How long to wait before retrying to communicate with remote nodes after a failure
    val retryDelayOnFailure: Duration = 10.seconds,
    // How often to trigger a heartbeat
    val heartbeatTriggerInterval: Duration = 5.minutes,
    // How many log messages to fetch in one page
    val pageSize: PageSize = PageSize.default,
    // Local hostname to always exclude fetching any log records from
    val locallyExposedHostname: RemoteHostname = RemoteHostname(localNodeId.value),
) {
    /**
     * Never fetch from ourselves: drops the exposed hostname and the node id used as a hostname,
     * e.g. {a, b, n1} with node id n1 gives {a, b}.
     */
    val remoteHostnamesSafe = remoteHostnames - locallyExposedHostname - RemoteHostname(localNodeId.value)
}
