/*
 * Runs a text search over a message data source and exposes three result streams: conversation
 * matches, group matches and message matches. Each query change re-runs all three searches through
 * switchMap. Conversation and group matches are combined into mergedResults, sorted newest first.
 * The selected conversation id limits the message search and decides whether the combined list is
 * fed; setting it re-wires that list's sources.
 */
package com.welsanor.messaging.v2.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import kotlinx.coroutines.launch
import unnamed.BaseViewModel

class SearchViewModel(private val mRepository: MessageDataSource) : BaseViewModel() {

    companion object {
        val NO_ID: Long = -1

        private fun searchContacts(model: SearchViewModel, searchString: String): LiveData<List<ConversationDetails>> {
            return model.mRepository.searchConversations(searchString)
        }

        private fun searchParticipants(model: SearchViewModel, searchString: String): LiveData<List<ConversationDetails>> {
            return model.mRepository.searchGroups(searchString)
        }

        private fun searchConversations(model: SearchViewModel, searchString: String): LiveData<List<ConversationDetails>> {
            // The selection is read only when the query emits, so changing selectedId does not
            // re-run the message search until the next query update.
            val results = if (model.hasSelection()) {
                model.mRepository.searchMessagesWithLimit(searchString, model.selectedId)
            } else {
                model.mRepository.searchMessages(searchString)
            }
            return results.switchMap(::filterWithConversation)
        }

        /**
         * Keeps only entries whose conversation is non-null, wrapping each filtered list in a new
         * LiveData.
         */
        private fun filterWithConversation(results: List<ConversationDetails>): LiveData<List<ConversationDetails>> {
            return MutableLiveData(results.filter { it.conversation != null })
        }

        private fun onContactsChanged(model: SearchViewModel, value: List<ConversationDetails>?) {
            // The emitted value is ignored; both current values are read, so an update from either
            // source rebuilds the full merged list.
            model.mergedResults.value = model.mergeResults(model.contactResults.value, model.groupResults.value)
        }

        private fun onGroupsChanged(model: SearchViewModel, value: List<ConversationDetails>?) {
            model.mergedResults.value = model.mergeResults(model.contactResults.value, model.groupResults.value)
        }
    }

    /**
     * Starts as an empty string, so the first observer of any result stream triggers a search for
     * empty text.
     */
    private val searchText = MutableLiveData("")

    val query: LiveData<String> = searchText

    private val contactResults: LiveData<List<ConversationDetails>> = query.switchMap { searchContacts(this, it) }
    private val groupResults: LiveData<List<ConversationDetails>> = query.switchMap { searchParticipants(this, it) }

    private val messageResults: LiveData<List<ConversationDetails>> = query.switchMap { searchConversations(this, it) }

    val results = messageResults

    /**
     * The setter runs only on assignment, not at construction, so mergedResults has no sources
     * until selectedId is set or observeResults is called.
     */
    var selectedId: Long = NO_ID
        set(id) {
            field = id
            observeResults()
        }
    val mergedResults = MediatorLiveData<List<ConversationDetails>>()

    // Contact and group results are merged only while no conversation is selected.
    fun observeResults() {
        if (hasSelection()) {
            mergedResults.removeSource(contactResults)
            mergedResults.removeSource(groupResults)
        } else {
            // Both sources are removed before re-adding because MediatorLiveData rejects a source
            // already registered with a different observer, and each call creates new lambdas.
            mergedResults.removeSource(contactResults)
            mergedResults.removeSource(groupResults)
            mergedResults.addSource(contactResults) { value -> onContactsChanged(this, value) }
            mergedResults.addSource(groupResults) { value -> onGroupsChanged(this, value) }
        }
    }

    private fun mergeResults(contacts: List<ConversationDetails>?, groups: List<ConversationDetails>?): List<ConversationDetails> {
        val mergedList = mutableListOf<ConversationDetails>()
        if (contacts != null) {
            mergedList.addAll(contacts)
        }
        if (groups != null) {
            mergedList.addAll(groups)
        }

        // Sorts newest first by the display message's time, and entries with no time go last:
        // times 5, null, 9 give 9, 5, null. The sort is stable, so ties keep contacts ahead of
        // groups.
        if (mergedList.size > 1) {
            mergedList.sortWith(ConversationDateComparator())
        }

        return mergedList
    }

    fun hasSelection(): Boolean = selectedId != NO_ID

    fun populateNames() {
        viewModelScope.launch {
            mRepository.loadNames()
        }
    }

    fun updateQuery(userInput: String) {
        searchText.value = userInput
    }

    class ConversationDateComparator : Comparator<ConversationDetails> {
        override fun compare(a: ConversationDetails, b: ConversationDetails) =
            compareValues(b.displayMessage?.message?.dateTime, a.displayMessage?.message?.dateTime)
    }
}
