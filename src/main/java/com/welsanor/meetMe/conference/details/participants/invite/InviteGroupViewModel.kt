package com.welsanor.meetMe.conference.details.participants.invite

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.meetMe.data.source.ConferenceRepository
import com.welsanor.meetMe.network.GroupListCallback
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.ConferenceGroup
import unnamed.Logger

class InviteGroupViewModel(context: Application) : BaseViewModel() {

    private val mutableGroups: MutableLiveData<List<ConferenceGroup>> = MutableLiveData()
    /**
     * Read-only view of mutableGroups, so only this class can publish a list.
     */
    val groups: LiveData<List<ConferenceGroup>> = mutableGroups

    val loading = MutableLiveData<Boolean>()

    private val repository  = ConferenceRepository.getInstance(context)

    val selectedGroup = MutableLiveData<ConferenceGroup>()

    init {
        // Starts the first fetch at construction, so observers get data without the activity
        // asking for it.
        loadGroups()
    }

    fun loadGroups() {
        viewModelScope.launch {
            loading.value = true
            repository.fetchConferences(object : GroupListCallback {
                override fun onSuccess(groupList: ArrayList<ConferenceGroup>) {
                    mutableGroups.value = groupList
                    loading.value = false
                }

                // The error text is dropped: only the spinner stops, and groups keeps its last
                // value.
                override fun onError(errorMsg: String) {
                    loading.value = false
                }
            })
        }
    }

    fun selectGroup(group: ConferenceGroup) {
        Logger.debug("Select Group")
        // The activity observes this value and finishes once the group has a non-empty id.
        selectedGroup.value = group
    }
}
