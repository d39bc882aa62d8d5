/*
 * Declares the Room database with one abstract accessor per DAO kind, and a factory that opens it
 * for a profile. Room.databaseBuilder finds MessageDatabase_Impl as the class that supplies the
 * accessors' bodies. Callers get every DAO from the instance that build returns.
 */
package com.welsanor.messaging.v2.data.source.local;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import unnamed.AttachmentDao;
import unnamed.ConversationDao;
import unnamed.GroupDao;
import unnamed.LocationDao;
import unnamed.MessageDao;
import unnamed.MultiUserConversationDao;
import unnamed.ParticipantDao;
import unnamed.SystemMessageDao;
import unnamed.UserDao;

/**
 * Room database of the chat: users, groups and their participants, conversations, messages and
 * what messages carry (attachments, locations, system messages). Each profile has its own file,
 * named "&lt;profile&gt;_message_database".
 */
public abstract class MessageDatabase extends RoomDatabase {

    public abstract AttachmentDao getAttachmentDao();

    public abstract ConversationDao getConversationDao();

    public abstract GroupDao getGroupDao();

    public abstract LocationDao getLocationDao();

    public abstract MessageDao getMessageDao();

    public abstract ParticipantDao getParticipantDao();

    public abstract SystemMessageDao getSystemMessageDao();

    public abstract UserDao getUserDao();

    public abstract MultiUserConversationDao getMultiUserConversationDao();

    /**
     * The database file of the profile. A schema change drops the stored rows instead of failing.
     */
    public static MessageDatabase build(Context context, String profile) {
        // The application context keeps the database from holding a shorter-lived context. A
        // profile "work" gives the file "work_message_database". Nothing here caches the result,
        // so two calls for one profile give two objects over the same file.
        return Room.databaseBuilder(context.getApplicationContext(), MessageDatabase.class, profile + "_message_database")
                .fallbackToDestructiveMigration()
                .build();
    }
}
