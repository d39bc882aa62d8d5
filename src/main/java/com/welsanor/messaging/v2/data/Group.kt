/*
 * Holds a chat room's identity, and builds its room address and its other-site test through
 * DomainManager from id and serverName with the context given.
 */
package com.welsanor.messaging.v2.data

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager
import java.io.Serializable

/**
 * A multi-user chat room, known by its [id] (the local part of the room's address) on the server
 * [serverName] ("" for the local server). [type] is the ordinal of
 * [com.welsanor.messaging.v2.db.GroupType].
 */
data class Group(
        var uid: Long = 0,
        var id: String = "",
        var name: String = "",
        var serverName: String = "",
        var isExternalPartyGroupChat: Boolean = false,
        var type: Int = 0) : Serializable {

    /**
     * The short constructors leave uid and type at 0 and isExternalPartyGroupChat false.
     */
    constructor(id: String, serverName: String) : this(0, id, "", serverName)

    constructor(id: String, name: String, serverName: String) : this(0, id, name, serverName)

    /**
     * Here serverName comes before name, unlike the three-argument constructor, so arguments must
     * be passed in this order.
     */
    constructor(id: String, serverName: String, name: String, type: Int) : this(0, id, name, serverName, false, type)

    /** The address of the group's chat room. */
    fun getIdWithDomain(context: Context): String = DomainManager.buildConferenceAddress(context, id, serverName)

    /** A group of another site. */
    fun isCrosssite(context: Context): Boolean = !DomainManager.isLocalServer(context, serverName)
}
