/*
 * Runs a contact picker that, depending on an integer mode from the launch arguments, opens a
 * one-to-one conversation, builds the member list for a new group, or adds a contact to an
 * existing group. A search keyword and the chosen tab drive a mapped LiveData that queries the
 * application's contact sources, and the screen reads contacts, selections and errors back through
 * LiveData. Contacts whose extension starts with "sms_" first go through a PrepareSMSAccount
 * server request. Group creation registers the group with a GroupCreate request, then on a
 * background thread creates and joins the chat room, sends invite stanzas, and stores users,
 * group, participants and conversation before calling the ConversationCallback. That callback must
 * be set with setCallback before any of these flows completes, and the creatingGroup flag refuses
 * a second submit while one is still running.
 */
package com.welsanor.messaging.v2.create.conversation

import android.app.Application
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.MUCExtension
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.Form
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.BaseViewModel
import unnamed.DeviceUtils
import unnamed.CrossSitePacketExtension
import unnamed.Room
import unnamed.JidUtils
import unnamed.Logger
import androidx.lifecycle.MutableLiveData
import unnamed.RequestManager
import unnamed.RoomIds

/**
 * The Application is cast to MessagingApplication in several methods, so it must be that subclass.
 * args must be non-null: mode reads it with a non-null assertion, so a null bundle throws during
 * construction.
 */
class CreateConversationViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application,
    private val args: Bundle?) : BaseViewModel() {

    /**
     * Reading this before setCallback throws UninitializedPropertyAccessException, so the callback
     * must be set before any creation flow can finish.
     */
    private lateinit var onCreateConversationCallback: ConversationCallback

    /**
     * onContactSelected branches on this value: 0 opens a one-to-one chat, 1 toggles the contact
     * in the new-group selection, and 2 adds the contact to the existing group held in group. Any
     * other value makes a contact tap do nothing. The default of 0 applies only when the bundle
     * exists but lacks the key.
     */
    private var mode = args?.getInt("CreateConversationActivity.TYPE", 0)!!

    fun setCallback(callback: ConversationCallback) {
        onCreateConversationCallback = callback
    }

    /**
     * Starts as an empty string, so the first load searches with an empty keyword.
     */
    private val searchKeyword: MutableLiveData<String> = MutableLiveData("")
    private val searchKeywordLive: LiveData<String> = searchKeyword

    /**
     * Transformations.map recomputes only when the keyword changes, and only while contactsLive
     * has an observer. The current tab is read at that moment, so changing the tab alone does not
     * rerun the search.
     */
    private var filteredContactsLive: LiveData<ArrayList<Room>> = Transformations.map(searchKeywordLive) {
        loadContactsForTab()
    }

    val contactsLive: LiveData<ArrayList<Room>> = filteredContactsLive

    /**
     * setValue must be called on the main thread. Setting the keyword is the event that refreshes
     * the contact list.
     */
    fun setSearchKeyword(keyword: String) {
        searchKeyword.setValue(keyword)
    }


    var participants = ArrayList<ParticipantUser>()

    /**
     * In mode 2 this group's id is sent as unique_id by addMemberToGroup and is used as the room
     * id by inviteToGroup.
     */
    var group = Group()
    /**
     * The connection is fetched once at construction. submitConversation refuses to create a group
     * while it is null, and every stanza send goes through it.
     */
    var connection: XMPPConnection? = Messaging.getConnection(context)
        private set
    private var groupName = ""

    var selectedUsers = ArrayList<User>()
    /**
     * selectedContactsData below points at this same LiveData object, so a post through either
     * name updates the one list the screen observes.
     */
    val selectedContacts: MutableLiveData<ArrayList<Room>> = MutableLiveData()
    private var selectedContactsData: MutableLiveData<ArrayList<Room>> = selectedContacts

    fun setGroupName(groupName: String) {
        this.groupName = groupName
    }

    /**
     * Error text for the screen. It is posted from the group-limit check and from US-number
     * validation.
     */
    val errorMessageLive: MutableLiveData<String> = MutableLiveData()
    private var errorMessageData: MutableLiveData<String> = errorMessageLive

    /**
     * Set just before the GroupCreate request is queued. It is cleared on every failure branch and
     * after the database save, so a repeated submit meanwhile only shows a toast.
     */
    private var creatingGroup = false

    enum class TabType {
        System,
        Native,
        Corporate
    }

    val availableTabs: MutableLiveData<ArrayList<TabLayout.Tab>> = MutableLiveData()
    /**
     * Written by onTabSelected. loadContactsForTab reads it to choose which contact source to
     * query.
     */
    private val tabTypeData: MutableLiveData<TabType> = MutableLiveData()
    val tabTypeLive: LiveData<TabType> = tabTypeData

    /**
     * These tab references are created by setupTabs. onTabSelected compares against them to map a
     * tab to a TabType, so until setupTabs runs no tab matches.
     */
    private var systemContactsTab: TabLayout.Tab? = null
    private var nativeContactsTab: TabLayout.Tab? = null
    private var corporateContactsTab: TabLayout.Tab? = null

    /**
     * Function to Prepare Contact List based on Search Keyword and Tab Type
     */
    private fun loadContactsForTab(): ArrayList<Room> {
        // A null value means no tab has been selected yet. That case logs an error and falls back
        // to the system-contacts search.
        val list = when(tabTypeLive.value) {
            // The System tab goes to either the system search or the local search, depending on
            // the DeviceUtils setting.
            TabType.System -> if (DeviceUtils.useSystemContactsSearch(context)) {
                (context as MessagingApplication).searchSystemContacts(searchKeywordLive.value)
            } else {
                (context as MessagingApplication).searchLocalContacts(searchKeywordLive.value)
            }
            TabType.Native -> (context as MessagingApplication).searchNativeContacts(searchKeywordLive.value)
            TabType.Corporate -> (context as MessagingApplication).searchCorporateContacts(searchKeywordLive.value)
            null -> {
                Logger.error("Invalid TabType. Showing system contacts by default.")
                (context as MessagingApplication).searchSystemContacts(searchKeywordLive.value)
            }
        }
        // If nothing matches and the keyword passes PhoneNumberUtils.isGlobalPhoneNumber (digits
        // with an optional leading plus), one synthetic entry carrying that number is added. This
        // lets the user still pick the typed number. A keyword that is not a number leaves the
        // list empty.
        if (list.size == 0) {
            val keyword = searchKeywordLive.value
            if (keyword != null && PhoneNumberUtils.isGlobalPhoneNumber(keyword)) {
                // The synthetic entry has empty strings for its three constructor values. Only its
                // number and the raw-number flag set on the next line distinguish it.
                val imUser = Room("", "", "").apply { number = keyword }
                imUser.setRawNumber(true)
                list.add(imUser)
            }
        }
        return list
    }

    /**
     * The position indexes the list currently held in contactsLive. Nothing happens if that list
     * is null, and a position past its end throws.
     */
    fun onContactClicked(position: Int) {
        val imUser = contactsLive.value?.let {
            it[position]
        }
        if (imUser != null) {
            onContactSelected(imUser)
        }
    }

    /**
     * Unified Function to call when a Contact is selected.
     * @param imUser: Selected Contact
     */
    fun onContactSelected(imUser: Room) {
        if (mode == 0) {
            /** If Mode is One-to-One Chat, then call startConversationWith() */
            startConversationWith(imUser)
        } else if (mode == 1) {
            //Add Selected User to MemberList shown for Group
            val selectedList = selectedContacts.value ?: ArrayList()
            // Selection toggles: tapping an already-selected contact, as judged by isSameAs,
            // removes it instead of adding it.
            if (!isContactSelected(imUser)) {
                val maxGroupUserSize: Int
                // Only the first selected contact decides whether this is an SMS group. For an SMS
                // group, each new contact must pass US-number validation and the limit is fixed at
                // 10. Otherwise the limit comes from the Messaging configuration.
                if (!selectedList.isEmpty() && selectedList.first().isSms) {
                    if (validateGroupMember(imUser)) {
                        maxGroupUserSize = 10
                    } else {
                        return
                    }
                } else {
                    maxGroupUserSize = Messaging.getInstance().getMaxGroupSize(context)
                }
                // The list grows one at a time, so it stops at exactly the limit. For example,
                // with 10 SMS members selected, an 11th tap posts the limit error with 10 and adds
                // nothing.
                if (selectedList.size == maxGroupUserSize) {
                    errorMessageData.postValue(context.getString(R.string.max_member_limit_error,
                            maxGroupUserSize))
                    return
                }
                // The list instance already held by the LiveData is mutated and then posted again,
                // so observers receive the same object.
                selectedList.add(imUser)
                selectedContactsData.postValue(selectedList)
            } else {
                removeSelectedContact(imUser)
            }
        } else if (mode == 2) {
            // An "sms_" extension marks an SMS contact. The server must prepare an SMS account for
            // it before it can be added to the group.
            if (imUser.extension.startsWith("sms_")) {
                var prepareSmsAccount = RequestManager.getInstance(context)
                val paramsPrepareSmsAccount = LinkedHashMap<String, String>()
                // The target is the SMS key converted back to a number and formatted as E.164. The
                // name goes along as the account's display name.
                paramsPrepareSmsAccount["target"] = AppSettings.formatToE164(AppSettings.fromSmsKey(imUser.extension))
                paramsPrepareSmsAccount["type"] = "sms"
                paramsPrepareSmsAccount["name"] = imUser.name
                prepareSmsAccount.add(MessagingRequest(prepareSmsAccount,
                        MessagingRequest.MessagingAction.PrepareSMSAccount,
                        paramsPrepareSmsAccount,
                        null,
                        { response: JSONObject ->
                            try {
                                // getBoolean throws JSONException when "success" is missing or not
                                // a boolean. That is only logged, and a false value silently skips
                                // the add.
                                val success: Boolean = response.getBoolean("success")
                                if (success) {
                                    addMemberToGroup(imUser)
                                }
                            } catch (e: JSONException) {
                                Logger.error("Error in Parsing PrepareSMSAccount API Response: $e")
                            }
                        },
                        { error: VolleyError ->
                            Toast.makeText(context, R.string.sms_not_supported, Toast.LENGTH_SHORT).show()
                            Logger.error("Error in PrepareSMSAccount API Call: $error")
                        }))
            } else {
                addMemberToGroup(imUser)
            }
            // Mode 2 ends here. Success is handled asynchronously by addMemberToGroup and
            // inviteToGroup, which then calls finish.
            return
        }
    }

    /**
     * A tab not created by setupTabs only logs an error and leaves the current tab type unchanged.
     */
    fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab == systemContactsTab) {
            tabTypeData.setValue(TabType.System)
        } else if (tab == nativeContactsTab) {
            tabTypeData.setValue(TabType.Native)
        } else if (tab == corporateContactsTab) {
            tabTypeData.setValue(TabType.Corporate)
        } else {
            Logger.error("Invalid Tab Selected.")
        }
    }

    /**
     * The User is keyed by the contact's extension and the server name mapped from its domain. It
     * also carries the contact's name and external identifier.
     */
    private fun startConversationWith(imUser: Room) {
        val user = User(imUser.extension, DomainManager.getServerNameForDomain(context, imUser.getDomain(context)))
        user.externalIdentifier = imUser.externalIdentifier
        user.firstName = imUser.name

        // SMS users need a PrepareSMSAccount call first. The conversation is created only when the
        // response reports success, and a false success shows nothing to the user.
        if (user.isSms()) {
            var prepareSmsAccount = RequestManager.getInstance(context)
            val paramsPrepareSmsAccount = LinkedHashMap<String, String>()
            paramsPrepareSmsAccount["target"] = AppSettings.formatToE164(AppSettings.fromSmsKey(imUser.extension))
            paramsPrepareSmsAccount["type"] = "sms"
            paramsPrepareSmsAccount["name"] = imUser.name
            prepareSmsAccount.add(MessagingRequest(prepareSmsAccount,
                    MessagingRequest.MessagingAction.PrepareSMSAccount,
                    paramsPrepareSmsAccount,
                    null,
                    { response: JSONObject ->
                        try {
                            val success: Boolean = response.getBoolean("success")
                            if (success) {
                                createOneToOneConversation(user)
                            }
                        } catch (e: JSONException) {
                            Logger.error("Error in Parsing PrepareSMSAccount API Response: $e")
                        }
                    },
                    { error: VolleyError ->
                        Toast.makeText(context, R.string.sms_not_supported, Toast.LENGTH_SHORT).show()
                        Logger.error("Error in PrepareSMSAccount API Call: $error")
                    }))
        } else {
            createOneToOneConversation(user)
        }
    }

    /**
     * The repository work runs on Dispatchers.IO. If insertUser returns null the whole block
     * yields null. If insertConversation returns null, 0 is used as the conversation id when
     * linking the user.
     */
    private fun createOneToOneConversation(user: User) {
        //launch on bg thread and hand the db returned details to the callback
        viewModelScope.launch {
            var details = withContext(Dispatchers.IO) {
                mRepository.insertUser(user)?.let {
                    val conversation = Conversation(it.uid)
                    val conversationResult = mRepository.insertConversation(conversation)
                    mRepository.addNewUserToExistingConversation(it.uid, conversationResult?.uid ?: 0L)
                    // The details are read back by user id and not taken from the insert results,
                    // so the callback gets the conversation as stored.
                    mRepository.getConversationByUser(it.uid)
                }

            }
            // viewModelScope runs on the main thread, so the callback runs there too. A null
            // result throws at this assertion.
            onCreateConversationCallback.onConversationCreated(details!!)
        }
    }

    /**
     * Preparing and Submitting the Conversation.
     * If only one member is present in selectedContacts and single member groups are not
     * enabled, the member is sent to startConversationWith().
     * For Group Conversations, Participants are invited over the XMPP connection and the group
     * is registered with a MessagingAPI Request
     */
    fun submitConversation() {
        // The group path is taken when there is no selection, when the count is anything other
        // than one, or when single-member groups are enabled. For example, with exactly one
        // contact selected and the setting off, the code skips to the one-to-one branch at the
        // end.
        val selectedList = selectedContacts.value
        if (selectedList == null || selectedList.size != 1 || DeviceUtils.isSingleMemberGroupEnabled()) {
            //create group conversation
            val groupName = groupName.trim { it <= ' ' }
            // The name is trimmed of spaces and control characters, so a name made only of
            // whitespace is rejected with a toast.
            if (groupName.isEmpty()) {
                Toast.makeText(context, R.string.please_enter_group_name, Toast.LENGTH_SHORT).show()
                return
            }

            val selectedGroupContacts = selectedContacts.value
            // For an SMS group, every member is checked again. The first invalid number posts its
            // error and aborts the submit.
            if (selectedGroupContacts?.firstOrNull()?.isSms == true) {
                //validate only gp sms
                selectedContacts.value?.forEach {
                    if (!validateGroupMember(it)) {
                        return
                    }
                }
            }

            if (connection == null) {
                Logger.debug("XMPP Connection is NULL unable to create Conversation")
                return
            }

            // Checked only after the name and connection checks, so a repeated tap while creating
            // shows this toast only when those pass.
            if (creatingGroup) {
                Toast.makeText(context, "Creating group. Please wait", Toast.LENGTH_SHORT).show()
                return
            }

            // Requires at least two selected contacts, or one when single-member groups are enabled.
            if (selectedContacts.value == null || selectedContacts.value?.size!! < (if (DeviceUtils.isSingleMemberGroupEnabled()) 1 else 2)) {
                Toast.makeText(context, R.string.atleast_two_other_participant, Toast.LENGTH_SHORT).show()
                return
            }

            // From here on, every path must reset creatingGroup, or later submits are refused for
            // the life of this ViewModel.
            creatingGroup = true
            //generate room id for new group
            val roomId = RoomIds.generate(context, connection)
            val serverName = DomainManager.getServerName(context)

            // The callback receives the room id before the server has registered the group, so it
            // cannot assume that creation succeeded.
            onCreateConversationCallback.onRoomIdCreated(roomId!!)

            //register group on server
            val requestMethod = MessagingRequest.MessagingAction.GroupCreate
            val params = HashMap<String, String?>()
            params["unique_id"] = roomId
            params["name"] = groupName
            // The member JSON lists each selected contact and then the user's own username last,
            // as built by getMembersJson.
            params["member"] = getMembersJson()
            params["owner"] = Messaging.getInstance().getSelfUsername(context)

            val request = MessagingRequest(
                    Messaging.getInstance().getRequestManager(),
                    requestMethod,
                    params,
                    null,
                    object : MessagingRequest.ResponseListener(requestMethod) {
                        // Volley delivers this on the main thread. The room setup below makes
                        // blocking XMPP calls, so it moves to Dispatchers.IO.
                        override fun onResponse(response: JSONObject) {
                            super.onResponse(response)
                            try {
                                val success = response.getBoolean("success")
                                if (success) {
                                    viewModelScope.launch(Dispatchers.IO) {
                                    try {
                                    val domainRoomId = Messaging.getRoomJid(context, roomId)

                                    val multiUserChatManger = MultiUserChatManager.getInstanceFor(connection)
                                    val multiUserChat = multiUserChatManger.getMultiUserChat(JidUtils.toEntityBareJid(domainRoomId!!))

                                    //create room
                                    val ownFullJid = Messaging.getInstance().getSelfFullJID(context)
                                    // The room is created with the user's own resource as its
                                    // nickname. Submitting an empty submit-type form then accepts
                                    // the server's default room configuration.
                                    multiUserChat.create(JidUtils.toResourcepart(ownFullJid))
                                    //submit configuration form
                                    val submitForm = Form(DataForm(DataForm.Type.submit))
                                    multiUserChat.sendConfigurationForm(submitForm)
                                    //join room as well.
                                    val fullJid = Messaging.getInstance().getSelfFullJID(context)
                                    multiUserChat.join(JidUtils.toResourcepart(fullJid))

                                    //notify existing chat members
                                    val group = Message(JidUtils.toEntityBareJid(domainRoomId), Message.Type.groupchat)
                                    group.stanzaId = Messaging.getInstance().generateStanzaId(context)
                                    val groupParticipants = HashMap<String, String>()
                                    val isDomainEnabled = DomainManager.hasDomains(context)

                                    for (member in selectedContacts.value!!) {
                                        if (member.getJid(context) != Messaging.getInstance().getSelfJid(context)) {
                                            val domain = if (isDomainEnabled) {
                                                DomainManager.getServerNameForDomain(context, member.getDomain(context))
                                            } else { "" }
                                            // The map is keyed by JID, so a contact selected twice
                                            // under the same JID produces one entry.
                                            groupParticipants[member.getJid(context)] = domain
                                        }
                                    }

                                    //adding parent server extention
                                    if (serverName.isNotEmpty() && serverName != "") {
                                        val serverNameExtension = CrossSitePacketExtension(serverName)
                                        group.addExtension(serverNameExtension)
                                    }

                                    val groupPacketExtension =
                                            GroupPacketExtension(GroupPacketExtension.GroupAction.INVITE,
                                                    groupParticipants.map { (jid, server) -> User(JidUtils.parseLocalpart(jid), server) },
                                                    isDomainEnabled)
                                    group.addExtension(groupPacketExtension)
                                    connection?.sendStanza(group)

                                    //inviting member
                                    val ownJid = Messaging.getInstance().getSelfJid(context)
                                    // Unlike the room notice, this list includes every selected
                                    // contact, the user's own entry too, so all of them are stored
                                    // in the database.
                                    var latestParticipants = ArrayList<User>()

                                    for (member in selectedContacts.value!!) {
                                        val user = User(member.extension, DomainManager.getServerNameForDomain(context, member.getDomain(context)))
                                        user.firstName = member.name
                                        user.externalIdentifier = member.externalIdentifier
                                        latestParticipants.add(user)

                                        // Each other member gets a direct message carrying the
                                        // room JID and the stanza id of the room message above,
                                        // which ties the invite to that notice.
                                        if (user.getJid(context) != ownJid) {
                                            val groupData = Message(
                                                    JidUtils.toJid(user.getJid(context)),
                                                    Message.Type.normal)
                                            groupData.stanzaId = Messaging.getInstance().generateStanzaId(context)

                                            if (serverName.isNotEmpty() && serverName != "") {
                                                val serverNameExtension = CrossSitePacketExtension(serverName)
                                                groupData.addExtension(serverNameExtension)
                                            }

                                            val invitePacketExtension =
                                                    GroupPacketExtension(
                                                            GroupPacketExtension.GroupAction.INVITE,
                                                            domainRoomId,
                                                            group.stanzaId,
                                                            if (isDomainEnabled) {
                                                                serverName
                                                            } else { "" })
                                            groupData.addExtension(invitePacketExtension)
                                            connection?.sendStanza(groupData)
                                        }

                                    }

                                    //join own chat room
                                    val joinRoomData = Message(JidUtils.toJid(ownJid!!), Message.Type.normal)
                                    joinRoomData.stanzaId = Messaging.getInstance().generateStanzaId(context)

                                    val mucPacketExtension =
                                            MUCExtension(MUCExtension.MUCAction.JOIN, domainRoomId, group.stanzaId)
                                    joinRoomData.addExtension(mucPacketExtension)

                                    connection?.sendStanza(joinRoomData)

                                    //insert user, group, participants  in db
                                    viewModelScope.launch {
                                        var details = withContext(Dispatchers.IO) {
                                            @Suppress("UNCHECKED_CAST")
                                            latestParticipants = mRepository.insertUsers(latestParticipants) as ArrayList<User>
                                            //creating the group on mobile with roomId
                                            val group = mRepository.insertGroup(Group(roomId!!, groupName, serverName))
                                            val groupParticipantsList: ArrayList<Participant> =
                                                    ArrayList()
                                            var containsSMSUser = false
                                            for (user in latestParticipants) {
                                                if (user.isSms()) {
                                                    containsSMSUser = true
                                                }
                                                groupParticipantsList.add(Participant(user.uid, group.uid))
                                            }
                                            // The user's own participant row is added last and is
                                            // the only one given the extra true argument.
                                            groupParticipantsList.add(Participant(Messaging.getSelfUser(context).uid,
                                                    group.uid,
                                                    true))
                                            Logger.debug("Participant")
                                            mRepository.insertParticipants(groupParticipantsList)

                                            //add conversation in room
                                            mRepository.insertConversation(Conversation(group.uid, true))

                                            // If any member is an SMS user, the stored group is
                                            // marked as an external-party group chat.
                                            if (containsSMSUser) {
                                                mRepository.markAsExternalPartyGroupChat(group.uid)
                                            }
                                            mRepository.getConversationByGroup(group.uid)
                                        }
                                        onCreateConversationCallback.onConversationCreated(details!!)
                                        creatingGroup = false

                                    }

                                    } catch (exception: Exception) {
                                        exception.printStackTrace()
                                        creatingGroup = false
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(context,
                                                    context.getString(R.string.create_group_failed),
                                                    Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    }
                                } else {
                                    // The server answered without success, so the flag is cleared
                                    // with no message to the user.
                                    creatingGroup = false
                                }
                            } catch (exception: Exception) {
                                exception.printStackTrace()
                                creatingGroup = false
                            }
                        }
                    },
                    object : MessagingRequest.ErrorListener(context, requestMethod) {
                        // A network or server error clears the flag and shows the
                        // create_group_failed toast.
                        override fun onErrorResponse(error: VolleyError) {
                            super.onErrorResponse(error)
                            creatingGroup = false
                            val data = error.networkResponse
                            Toast.makeText(context,
                                    context.getString(R.string.create_group_failed),
                                    Toast.LENGTH_LONG).show()
                        }
                    })

            // The request goes on the shared request manager's queue, and the return keeps the
            // one-to-one branch below from also running.
            Messaging.getInstance().getRequestManager().add(request)
            return
        }

        // This is reached only when exactly one contact is selected and single-member groups are
        // disabled.
        val imUser = selectedContacts.value?.get(0)
        if (imUser != null) {
            startConversationWith(imUser)
        }
    }

    /**
     * Each selected contact is added as its qualified username when it has one, otherwise as its
     * extension, and the user's own username goes last. For example, unqualified contacts "a" and
     * "b" give ["a","b",<own username>]. The selection must be non-null, because it is asserted.
     */
    fun getMembersJson(): String {
        val array = JSONArray()

        for (member in selectedContacts.value!!) {
            array.put(if (member.hasQualifiedUsername()) {
                member.getQualifiedUsername(context)
            } else {
                member.extension
            })
        }
        //add own in the last
        array.put(Messaging.getInstance().getSelfUsername(context))

        return array.toString()
    }

    /**
     * Two stanzas are sent for one new member: a groupchat message to the room listing that
     * member, and a direct message to the member with the room JID and that room message's stanza
     * id. After both, the callback's finish is called.
     */
    private fun inviteToGroup(roomID: String?, user: User) {
        val domainRoomId = Messaging.getRoomJid(context, roomID)
        val invitationToGroup = Message(JidUtils.toJid(domainRoomId!!), Message.Type.groupchat)
            invitationToGroup.stanzaId = Messaging.getInstance().generateStanzaId(context)

            //setting up group invite packet extension
            val groupParticipants = HashMap<String, String>()
            val isDomainEnabled = DomainManager.hasDomains(context)
            // The member's server name is included only when domains are enabled. Otherwise an
            // empty string is sent.
            groupParticipants[user.getJid(context)] = if (isDomainEnabled) user.serverName else ""

            //setting up parent server for create group
            val serverName = DomainManager.getServerName(context)
            if (serverName.isNotEmpty()) {
                invitationToGroup.addExtension(CrossSitePacketExtension(serverName))
            }
            val groupPacketExtension =
                    GroupPacketExtension(GroupPacketExtension.GroupAction.INVITE,
                            groupParticipants.map { (jid, server) -> User(JidUtils.parseLocalpart(jid), server) },
                            isDomainEnabled)
            invitationToGroup.addExtension(groupPacketExtension)

            connection?.sendStanza(invitationToGroup)

        val invitationToUser = Message(JidUtils.toJid(user.getJid(context)), Message.Type.normal)
            invitationToUser.stanzaId = Messaging.getInstance().generateStanzaId(context)

            //adding parent server for create group
            if (serverName.isNotEmpty()) {
                invitationToUser.addExtension(CrossSitePacketExtension(serverName))
            }

            //now adding group participant packet extension
            val groupParticipantPacketExtension =
                    GroupPacketExtension(GroupPacketExtension.GroupAction.INVITE,
                            domainRoomId,
                            invitationToGroup.stanzaId,
                            if (DomainManager.hasDomains(context)) {
                                DomainManager.getServerName(context)
                            } else { "" })
            invitationToUser.addExtension(groupParticipantPacketExtension)
            connection?.sendStanza(invitationToUser)

        onCreateConversationCallback.finish()
    }

    /**
     * The GroupMemberAdd request is sent for the group held in group. The member map is passed as
     * the third argument and the unique_id map as the fourth. On success the member is invited
     * over XMPP.
     */
    private fun addMemberToGroup(imUser: Room) {
        val requestManager = Messaging.getInstance().getRequestManager()
        val groupID = group.id
        val requestMethod = MessagingRequest.MessagingAction.GroupMemberAdd
        val params = HashMap<String, String?>()
        params["unique_id"] = groupID
        val paramMember = HashMap<String, String>()
        paramMember["username"] = if (imUser.hasQualifiedUsername()) imUser.getQualifiedUsername(context) else imUser.extension
        val request =
                MessagingRequest(requestManager, requestMethod, paramMember, params,
                        object : MessagingRequest.ResponseListener(requestMethod) {
                            override fun onResponse(response: JSONObject) {
                                super.onResponse(response)
                                Logger.debug("Response: $response")
                                try {
                                    // A missing "success" value, or a failure while sending the
                                    // stanzas, is only printed. In that case no invite goes out
                                    // and finish is never called.
                                    if (response.getBoolean("success")) {
                                        val user = User(imUser.extension,
                                                DomainManager.getServerNameForDomain(context,
                                                imUser.getDomain(context)))
                                        inviteToGroup(groupID, user)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: SmackException.NotConnectedException) {
                                    e.printStackTrace()
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                            }
                        },
                        object : MessagingRequest.ErrorListener(context, requestMethod) {
                            // Beyond the base listener's handling, a failed add does nothing more,
                            // and the screen stays open.
                            override fun onErrorResponse(error: VolleyError) {
                                super.onErrorResponse(error)
                                val data = error.networkResponse
                            }
                        })

        requestManager.add(request)
    }

    /**
     * The SMS key is converted back to a number and must be a valid US number. Otherwise an error
     * is posted for the screen and false is returned.
     */
    private fun validateGroupMember(imUser: Room): Boolean {
        val number = imUser.extension
        if (!AppSettings.isValidUsNumber(AppSettings.fromSmsKey(number))) {
            errorMessageData.postValue(
                    context.getString(R.string.error_gp_sms_us_number))
            return false
        }
        return true
    }

    /**
     * Matching uses isSameAs with the context and not plain equality, so the same person found
     * through a different search can still count as selected.
     */
    fun isContactSelected(imUserToBeAdded: Room): Boolean {
        selectedContacts.value?.let {
            for (imUser in it) {
                if (imUser.isSameAs(imUserToBeAdded, context)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Removal uses contains and remove, which rely on equals and not on isSameAs. When the list
     * changes, it is posted back as the same instance.
     */
    fun removeSelectedContact(imUser: Room) {
        val list = selectedContacts.value ?: ArrayList()
        if (list.contains(imUser)) {
            list.remove(imUser)
            selectedContactsData.postValue(list)
        }
    }

    /**
     * Each call creates three new tabs and replaces the stored references. Only tabs whose support
     * flag is exactly true are published, always in the order system, native, corporate.
     */
    fun setupTabs(tabLayout: TabLayout) {
        systemContactsTab = tabLayout.newTab().setText(R.string.frsip_contacts)
        nativeContactsTab = tabLayout.newTab().setText(R.string.phone_contacts)
        corporateContactsTab = tabLayout.newTab().setText(R.string.corporate)

        val configList = (context as MessagingApplication).getContactSupportStatus()
        val list: ArrayList<TabLayout.Tab> = ArrayList()
        systemContactsTab?.let {
            if (configList["system-contacts-support"] == true) {
                list.add(it)
            }
        }
        nativeContactsTab?.let {
            if (configList["native-contacts-support"] == true) {
                list.add(it)
            }
        }
        corporateContactsTab?.let {
            if (configList["corporate-contacts-support"] == true) {
                list.add(it)
            }
        }
        availableTabs.setValue(list)
    }

    /**
     * onRoomIdCreated fires before the group is registered, onConversationCreated fires after the
     * database save, and finish fires only after a mode-2 member invite.
     */
    interface ConversationCallback {
        fun onConversationCreated(details: ConversationDetails)
        fun onRoomIdCreated(roomId: String)
        fun finish()
    }
}
