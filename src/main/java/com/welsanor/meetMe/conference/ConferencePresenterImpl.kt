/*
 * Keeps the last list the repository delivered and feeds it to the fragment. start registers for
 * changes, shows the cached list at once and asks for a refresh; stop unregisters. Each refresh
 * turns the spinner on until the next list change turns it off, and a name picked in the list is
 * mapped back to its number through the kept list.
 */
package com.welsanor.meetMe.conference

import android.content.Context
import com.welsanor.meetMe.data.source.ConferenceRepository
import unnamed.Conference
import unnamed.ConferenceContract
import unnamed.ConferenceFragment
import unnamed.ConferenceListListener
import unnamed.Logger

/**
 * Presenter of the conference list: shows the repository's conferences in the fragment, refreshes
 * them from the server and opens a conference's details through the listener.
 */
class ConferencePresenterImpl(
    context: Context,
    private val view: ConferenceFragment,
    private val listener: Listener
) : ConferenceContract, ConferenceListListener {

    interface Listener {
        fun openDetails(conferenceNumber: String)
    }

    private val repository = ConferenceRepository.getInstance(context.applicationContext)
    private var conferences: List<Conference> = emptyList()

    init {
        view.setPresenter(this)
    }

    override fun start() {
        repository.addListener(this)
        // Showing the cached list turns the spinner off just before refresh turns it on again.
        onConferenceListChanged(repository.getConferenceList())
        refresh()
    }

    override fun stop() {
        repository.removeListener(this)
    }

    override fun refresh() {
        view.setRefreshing(true)
        repository.refreshConferences(null)
    }

    override fun openConference(conferenceName: String?) {
        // The list shows names; the details screen is opened with the number of that conference.
        val conference = conferences.firstOrNull { it.name == conferenceName }
        if (conference == null) {
            Logger.warn("no conference named $conferenceName")
            return
        }
        listener.openDetails(conference.number)
    }

    override fun onConferenceListChanged(conferences: ArrayList<Conference>) {
        // Stored as given, without copying, for openConference to search.
        this.conferences = conferences
        view.setRefreshing(false)
        view.showConferences(conferences)
    }
}
