/*
 * Stand-in for the device's VPN engine, a native tunnel library that can't be had here. It brings
 * up no tunnel: it checks the profile and credentials it is given and reports the state a real
 * engine would reach, to one listener.
 */
package com.vpnengine

object VpnEngine {
    enum class State { CONNECTED, DISCONNECTED, ERROR }

    var state = State.DISCONNECTED
        private set

    var listener: ((State) -> Unit)? = null

    /**
     * A profile with no remote line, or empty credentials, ends in ERROR.
     */
    fun start(profile: String, username: String, password: String) {
        val hasRemote = profile.lines().any { it.trim().startsWith("remote ") }
        report(if (hasRemote && username.isNotEmpty() && password.isNotEmpty()) State.CONNECTED else State.ERROR)
    }

    fun stop() = report(State.DISCONNECTED)

    private fun report(newState: State) {
        state = newState
        listener?.invoke(newState)
    }
}
