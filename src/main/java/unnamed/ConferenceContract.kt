/*
 * The presenter behind ConferenceFragment, which calls start and stop from its own onStart and
 * onStop.
 */
package unnamed

/**
 * What the conference list screen asks of its presenter.
 */
interface ConferenceContract {
    /** Starts listening to the conferences and loads them. */
    fun start()

    fun stop()

    /** Loads the conferences from the server again. */
    fun refresh()

    /** Opens the details of the conference shown under this name. */
    fun openConference(conferenceName: String?)
}
