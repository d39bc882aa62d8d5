package com.welsanor.meetMe.conference.details.participants.invite

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.meetMe.data.source.ConferenceRepository
import com.welsanor.meetMe.network.GroupListLoader
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.Group
import unnamed.Logger

class InviteGroupViewModel(context: Application) : BaseViewModel() {

    private val mutableGroups: MutableLiveData<List<Group>> = MutableLiveData()
    val groups: LiveData<List<Group>> = mutableGroups

    val loading = MutableLiveData<Boolean>()

    private val repository  = ConferenceRepository.getInstance(context)

    val selectedGroup = MutableLiveData<Group>()

    /**
     * Loading starts as soon as the model is built, so the first list arrives without a swipe.
     */
    init {
        loadGroups()
    }

    fun loadGroups() {
        viewModelScope.launch {
            loading.value = true
            repository.fetchConferences(object : GroupListLoader.GroupListCallback {
                override fun onSuccess(groupList: ArrayList<Group>) {
                    mutableGroups.value = groupList
                    loading.value = false
                }

                // On error the last list is kept and only the spinner is cleared.
                override fun onError(errorMsg: String) {
                    loading.value = false
                }
            })
        }
    }

    /**
     * The observing activity returns this group and finishes, but only if its id is not empty.
     */
    fun selectGroup(group: Group) {
        Logger.debug("Select Group")
        selectedGroup.value = group
    }
}
