package com.welsanor.messaging.v2.mutual.groups

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The groups a user takes part in with the signed-in user (the groups stored here are the user's
 * own), read from the chat's store.
 */
class MutualGroupsViewModel(context: Context) {

    private val appContext = context.applicationContext
    private val groups = MutableLiveData<List<Group>>()

    /** The groups, sorted by name, once [loadMutualGroups] read them. */
    fun getGroupsLive(): LiveData<List<Group>> = groups

    /** Reads the groups of the user with the stored uid [userUid]. */
    fun loadMutualGroups(userUid: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            val found = MessageRepository.getInstance(appContext).dataSource.observeGroupsByUserUid(userUid)
            groups.postValue(found.sortedBy { it.name.lowercase() })
        }
    }
}
