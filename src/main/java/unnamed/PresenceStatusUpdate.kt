package unnamed

import java.io.Serializable

/**
 * A presence as a user sets it: the [State][com.welsanor.frsiplibrary.presence.State] code and
 * the text written with it ("" for the state's own name).
 */
data class PresenceStatusUpdate(val state: Int, val status: String) : Serializable
