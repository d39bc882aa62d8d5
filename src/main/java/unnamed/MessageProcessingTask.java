/*
 * Turns a JSON array of stored chat messages into Smack Message objects off the main thread and
 * hands the list to a ResultCallback. execute() runs doInBackground on AppExecutors.background.
 * parseMessage parses each entry's xml stanza, skips saved or blocked messages, rewrites the
 * addresses and attaches unread and read extensions. saveStatus then records status for the user's
 * own messages, and onPostExecute delivers the list on the main thread. The outgoing and
 * markAllRead flags change what is kept and how messages are addressed.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.network.MessageStatusRequest;
import com.welsanor.messaging.util.BlockingManager;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;

public class MessageProcessingTask extends AsyncTask<Void, Void, List<Message>> {

    public Context context;
    public JSONArray messages;
    public String defaultTo;
    public ResultCallback callback;
    /**
     * outgoing keeps messages already in the repository and switches the address rules in
     * buildFromJid and setRecipient; markAllRead forces isRead to true.
     */
    public boolean outgoing, markAllRead;

    /**
     * Processes a list of messages given as json objects (keys such as receivedAt, readAt, xml,
     * fromJid, toJid, time)
     *
     * @param context     {@link Context}
     * @param messages    JSONArray messages
     * @param defaultTo   Recipient's XMPP address
     * @param outgoing    {@code true} to process messages even if they are already saved
     * @param markAllRead Mark all messages as read
     * @param callback    Callback invoked with the processed messages
     */
    public MessageProcessingTask(Context context, JSONArray messages, String defaultTo, boolean outgoing, boolean markAllRead, ResultCallback callback) {
        this.context = context;
        this.messages = messages;
        this.defaultTo = defaultTo;
        this.outgoing = outgoing;
        this.markAllRead = markAllRead;
        this.callback = callback;
    }

    public void execute() {
        executeOnExecutor(AppExecutors.background, new Void[0]);
    }

    @Override
    public List<Message> doInBackground(Void... params) {
        Logger.info("ProcessMessagesTask DIB");
        List<Message> processed = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject msgData = messages.getJSONObject(i);
                Message message = parseMessage(msgData, i == 0);

                if (message != null) {
                    processed.add(message);
                    // Must follow parseMessage: saveStatus replaces string receivedAt and readAt
                    // in msgData with objects, which getStringOrEmpty would no longer return as
                    // plain dates.
                    saveStatus(message, msgData);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("Exception in  processing of -> " + e.getMessage());
            }
        }
        return processed;
    }

    public final Message parseMessage(JSONObject dataObj, boolean topOfStack) throws Exception {
        if (dataObj == null) {
            return null;
        }

        Logger.debug("Processing " + dataObj.toString());

        // Missing keys default to 0 or an empty string, so a message without time gets timestamp
        // 0.
        double timestamp = dataObj.has("time") ? dataObj.getDouble("time") : 0;
        String fromJid = getStringOrEmpty(dataObj, "fromJid");
        String toJid = getStringOrEmpty(dataObj, "toJid");
        String xml = getStringOrEmpty(dataObj, "xml");
        String receivedDate = getStringOrEmpty(dataObj, "receivedAt");
        String readAtDate = getStringOrEmpty(dataObj, "readAt");
        String mForeignJid = getStringOrEmpty(dataObj, "foreignJid");

        String fromServerName = getStringOrEmpty(dataObj, "fromServerName");
        String toServerName = getStringOrEmpty(dataObj, "toServerName");

        // Foreign when the foreignJid key exists and is from, to or empty; an empty JSON object
        // also counts as empty through getStringOrEmpty.
        final boolean isForeign = dataObj.has("foreignJid") &&
                (mForeignJid.equals("from") || mForeignJid.equals("to") || mForeignJid.equals(""));

        final boolean isRead = markAllRead || (dataObj.has("isRead") &&
                dataObj.getString("isRead").equals("1"));

        Logger.debug("xml -> " + xml.toString());
        Message message = StanzaParser.parseMessage(xml);

        //skip messages already saved (unless outgoing) and messages from blocked senders
        if (message != null && (!isStanzaSaved(message.getStanzaId()) || outgoing)) {
            if (!DeviceUtils.isBlockingAvailable(context)
                    || !BlockingManager.Companion.getInstance(context).isBlocked(dataObj.optString("time"), fromJid)) {

                // Example: with foreignJid from and a known fromServerName, alice@a becomes alice@
                // plus that server's domain. toJid gets the account domain, because foreignJid is
                // not to.
                if (isForeign && !outgoing) {
                    fromJid = DomainUtils.getLocalPart(fromJid) + "@" + resolveDomain(mForeignJid, "from", fromServerName);
                    toJid = DomainUtils.getLocalPart(toJid) + "@" + resolveDomain(mForeignJid, "to", toServerName);
                }

                String from = buildFromJid(outgoing, fromJid, message);
                String to = setRecipient(outgoing, fromJid, toJid, defaultTo, message);
                message.setTo(to);
                message.setFrom(from);

                DefaultExtensionElement unread =
                        new DefaultExtensionElement("unread", "http://www.welsanor.com/im");

                // time is in seconds and the extension carries milliseconds, so 1.5 becomes 1500.
                unread.setValue("timestamp", toMillisString(timestamp));
                unread.setValue("isRead", "" + isRead);

                DefaultExtensionElement read =
                        new DefaultExtensionElement("read", "http://www.welsanor.com/im");

                read.setValue("receivedAt", receivedDate);
                read.setValue("readAt", readAtDate);

                if (topOfStack) {
                    unread.setValue("withTone", "1");
                } else {
                    unread.setValue("withTone", "0");
                }
                message.addExtension(unread);
                message.addExtension(read);

                return message;
            }
        }

        Logger.debug("Aborted processing of " + dataObj.toString());

        return null;
    }

    /**
     * Incoming messages derive the from address from the stanza id; outgoing ones use buildToJid.
     */
    public final String buildFromJid(boolean outgoing, String fromJid, Message message) {
        if (!outgoing) {
            return buildJidFromStanza(fromJid, message.getStanzaId());
        } else {
            return buildToJid(fromJid, message);
        }
    }

    /**
     * Starts from the stanza's to address plus a slash. If the stanza has a from address, it is
     * appended whole. Otherwise the resource is the literal string null, or, for an id with more
     * than two dash-separated parts, fromJid, a slash and the id without its last two parts.
     * Example: to bob@x, fromJid me@x and id a-b-c-d give bob@x/me@x/a-b.
     */
    public final String buildToJid(String fromJid, Message message) {
        Jid jidFrom = message.getFrom();

        String from;

        String jidTo = message.getTo() + "/";
        if (jidFrom == null) {
            String stanzaId = message.getStanzaId();
            String resource = "null";
            if (stanzaId != null) {
                String[] parts = stanzaId.split("-");
                if (parts.length > 2) {
                    String[] clensed = new String[parts.length - 2];
                    System.arraycopy(parts, 0, clensed, 0, parts.length - 2);
                    resource = fromJid + "/" + StringHelper.join(clensed, "-");
                }
            }
            from = jidTo + resource;
        } else {
            from = jidTo + jidFrom.toString();
        }
        return from;
    }

    /**
     * Uses the stanza id minus its last two dash-separated parts as the resource, so alice@x with
     * id a-b-c-d gives alice@x/a-b. A null id, or one with two parts or fewer, gives the resource
     * unknown.
     */
    public final String buildJidFromStanza(String fromJid, String stanzaId) {
        String[] tokens;
        if (stanzaId != null) {
            String[] parts = stanzaId.split("-");
            if (parts.length > 2) {
                tokens = new String[parts.length - 2];
                System.arraycopy(parts, 0, tokens, 0, parts.length - 2);
            } else {
                tokens = null;
            }
        } else {
            tokens = new String[]{"unknown"};
        }

        return fromJid + "/" + TextUtils.join("-", tokens == null ? new String[]{"unknown"} : tokens);
    }

    /**
     * Only for an incoming message sent from defaultTo itself is the real to address kept and also
     * attached as a RecipientExtension; all other messages are addressed to defaultTo.
     */
    public final String setRecipient(boolean outgoing, String fromJid, String to, String defaultTo, Message message) {
        if (!outgoing && fromJid.equals(defaultTo)) {
            message.addExtension(new RecipientExtension(to));
            return to;
        }
        return defaultTo;
    }

    /**
     * Returns the mapped server domain only when who matches foreignJid and whosDomain is a known
     * server; otherwise the account's own domain.
     */
    public final String resolveDomain(String foreignJid, String who, String whosDomain) {
        if (foreignJid.equals(who) && isLocalDomain(whosDomain)) {
            return DomainManager.Companion.getServerDomain(context, whosDomain);
        }

        return AccountUtils.getDomain(context);
    }

    /**
     * An empty JSON object, whose string form is {}, is treated like a missing key, so readAt set
     * to {} yields an empty string.
     */
    public final String getStringOrEmpty(JSONObject src, String key) throws JSONException {
        String data = src.has(key) ? src.getString(key) : "";
        if (data.trim().contentEquals("{}")) {
            data = "";
        }
        return data;
    }

    /**
     * Converts seconds to a Date, rounding to the nearest millisecond.
     */
    public final Date toDate(double timestamp) {
        return new Date(Math.round(timestamp * 1000));
    }

    public final String toMillisString(double timestamp) {
        return String.valueOf(toDate(timestamp).getTime());
    }

    public final boolean isStanzaSaved(String stanzaId) {
        return MessageRepository.getInstance(context).hasMessage(stanzaId);
    }

    public final boolean isLocalDomain(String domain) {
        return DomainManager.Companion.containsServer(context, domain);
    }

    @Override
    public void onPostExecute(List<Message> messages) {
        super.onPostExecute(messages);
        Logger.info("ProcessMessagesTask OPE");
        // callback must be non-null; it receives the list on the main thread, possibly empty.
        callback.onProcessed(messages);
    }

    /**
     * Acts only when fromJid equals the user's own jid. A string receivedAt or readAt in dataObj
     * is replaced by an object keyed by the recipient's local part: toJid bob@x with receivedAt
     * 123 becomes {bob: 123}. The status is then parsed into the group-chat or single-chat table
     * according to the message type.
     */
    public final void saveStatus(Message msg, JSONObject dataObj) throws JSONException {

        boolean isGC = msg.getType() == Message.Type.groupchat;

        String myUUID = Messaging.getInstance().getUserJid(context);

        String fromJid = getStringOrEmpty(dataObj, "fromJid");
        String toJid = getStringOrEmpty(dataObj, "toJid");

        if (fromJid.equals(myUUID)) {
            String stanzaId = msg.getStanzaId();
            Logger.debug("Eligible to save status. " + stanzaId);

            Object receivedAt = dataObj.opt("receivedAt");
            if (receivedAt instanceof String) {
                String receivedAtStr = dataObj.optString("receivedAt");
                dataObj.remove("receivedAt");
                JSONObject obj = new JSONObject();
                obj.put(DomainUtils.getLocalPart(toJid), receivedAtStr);
                dataObj.put("receivedAt", obj);
                Logger.debug("new receivedAt jsonobj = " + obj.toString());
            }

            Object readAt = dataObj.opt("readAt");
            if (readAt instanceof String) {
                String readAtStr = dataObj.optString("readAt");
                dataObj.remove("readAt");
                JSONObject obj = new JSONObject();
                obj.put(DomainUtils.getLocalPart(toJid), readAtStr);
                dataObj.put("readAt", obj);
                Logger.debug("new readAt jsonobj = " + obj.toString());
            }

            MessageStatusDB msgDb = MessageStatusDB.Companion.getInstance(context);
            MessageStatusRequest.INSTANCE.parseMessageJson2(isGC ? MessageStatusDB.TableClass.GROUP_CHAT : MessageStatusDB.TableClass.SINGLE_CHAT,
                    stanzaId,
                    dataObj,
                    new HashMap<>(), msgDb,
                    msgDb.getWritableDatabase());
        }
    }

    public interface ResultCallback {
        void onProcessed(List<Message> messages);
    }
}
