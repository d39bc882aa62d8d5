// Stand-in for the PBX's HTTP API (see StubBackend): the phonebook, its groups, favourites, the
// corporate directory and the chat users' directory.
package com.welsanor.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The phonebook. Entries are the contact JSON the app reads ("bookid", "firstname", "lastname",
 * "phone_number", "mobile_number", …); one the user adds is a personal entry ("recordType"
 * "personal", "record_owner" the username) that only its owner sees. Answers, by path ({appUrl} is
 * the app's phonebook name):
 * <ul>
 * <li>GET v2/get/{appUrl}/phonebook → {"contacts", "groups"}; GET get/{appUrl}/phonebook → the
 * contacts as an array; GET get/{appUrl}/phonebook/{id} → one contact, 404 when unknown.</li>
 * <li>POST post/{appUrl}/phonebook (the contact's fields) → {"data": the stored contact};
 * POST put/{appUrl}/phonebook/{id} changes the fields sent; POST delete/{appUrl}/phonebook/{id}
 * removes the entry (and its favourite marks).</li>
 * <li>The chat's phonebook calls: POST post/phonebook → {"record"} with its "id", POST put/phonebook
 * and delete/phonebook with the id in the query.</li>
 * <li>GET get/{appUrl}/profile/{id} → {id: the directory entry whose "ssoid" is id}, {} when none.</li>
 * <li>GET get/{appUrl}/phonebook/view/list → {"list"}: the PBX's users as contacts.</li>
 * <li>GET get/phonebook/corporatephonebook/view/list (query, start, limit) → {"list"}: directory
 * entries with a value containing the query.</li>
 * <li>GET / POST …/frsipswitchboard/favoritebuddies → the favourites last stored
 * ("favoriteData", "groupData"), each "displayData" completed from its phonebook entry.</li>
 * </ul>
 */
public final class ContactsApi {

    private static final String[] FIELDS = {"firstname", "lastname", "firstname_p", "lastname_p", "othername",
            "nametitle", "phone_number", "mobile_number", "other_number", "sms_number", "fax", "email", "company",
            "jobTitle", "department", "location"};
    private static final String[] DISPLAY_FIELDS = {"firstname", "lastname", "company", "mobile_number",
            "phone_number", "recordType"};

    private final StubBackend backend;
    private final Map<String, JSONObject> phonebook = new LinkedHashMap<>();
    private final JSONArray groups = new JSONArray();
    private final List<JSONObject> directory = new ArrayList<>();
    /** Favourites by username: {"favoriteData": [...], "groupData": [...]}. */
    private final Map<String, JSONObject> favorites = new HashMap<>();

    ContactsApi(StubBackend backend) {
        this.backend = backend;
        backend.route("GET", "v2/get/{appUrl}/phonebook",
                call -> StubBackend.obj("success", true, "contacts", visible(call), "groups", groups));
        backend.route("GET", "get/{appUrl}/phonebook", this::visible);
        backend.route("GET", "get/{appUrl}/phonebook/{id}", call -> {
            JSONObject contact = phonebook.get(call.param("id"));
            if (contact == null || !sees(call, contact)) {
                throw new StubBackend.Failure(404, "no such contact");
            }
            return contact;
        });
        backend.route("POST", "post/{appUrl}/phonebook", call -> StubBackend.obj("success", true, "data", create(call)));
        backend.route("POST", "put/{appUrl}/phonebook/{id}", call -> update(call, call.param("id")));
        backend.route("POST", "delete/{appUrl}/phonebook/{id}", call -> delete(call, call.param("id")));
        backend.route("POST", "post/phonebook", call -> {
            JSONObject record = create(call);
            return StubBackend.obj("success", true, "record",
                    StubBackend.put(StubBackend.parse(record.toString()), "id", record.getString("bookid")));
        });
        backend.route("POST", "put/phonebook", call -> update(call, call.param("id")));
        backend.route("POST", "delete/phonebook", call -> delete(call, call.param("id")));
        backend.route("GET", "get/{appUrl}/profile/{id}", call -> {
            for (JSONObject entry : directory) {
                if (entry.optString("ssoid").equals(call.param("id"))) {
                    return StubBackend.obj(call.param("id"), entry);
                }
            }
            return new JSONObject();
        });
        backend.route("GET", "get/{appUrl}/phonebook/view/list", call -> {
            JSONArray list = new JSONArray();
            for (StubBackend.User user : backend.users()) {
                list.put(StubBackend.obj("bookid", user.username, "firstname", user.firstName,
                        "lastname", user.lastName, "mobile_number", user.mobile, "email", user.email,
                        "extension", user.extension));
            }
            return StubBackend.obj("success", true, "list", list);
        });
        backend.route("GET", "get/phonebook/corporatephonebook/view/list", call -> {
            String query = call.param("query").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject entry : directory) {
                if (query.isEmpty() || matches(entry, query)) {
                    found.add(entry);
                }
            }
            int start = Math.min(found.size(), StubBackend.number(call.param("start"), 0));
            int limit = StubBackend.number(call.param("limit"), found.size());
            return StubBackend.obj("success", true, "list",
                    StubBackend.copies(found.subList(start, Math.min(found.size(), start + Math.max(0, limit)))));
        });
        backend.route("GET", "get/frsipswitchboard/frsipswitchboard/favoritebuddies", call -> {
            JSONObject stored = favorites.get(call.user.username);
            JSONArray favoriteData = new JSONArray();
            JSONArray list = stored == null ? new JSONArray() : stored.getJSONArray("favoriteData");
            for (int i = 0; i < list.length(); i++) {
                JSONObject favorite = StubBackend.parse(list.getJSONObject(i).toString());
                JSONObject contact = phonebook.get(favorite.optString("bookid"));
                if (contact != null) {
                    JSONObject display = favorite.optJSONObject("displayData");
                    if (display == null) {
                        display = new JSONObject();
                        favorite.put("displayData", display);
                    }
                    for (String field : DISPLAY_FIELDS) {
                        display.put(field, contact.optString(field));
                    }
                }
                favoriteData.put(favorite);
            }
            return StubBackend.obj("success", true, "favoriteData", favoriteData,
                    "groupData", stored == null ? new JSONArray() : stored.getJSONArray("groupData"));
        });
        backend.route("POST", "put/frsipswitchboard/frsipswitchboard/favoritebuddies", call -> {
            favorites.put(call.user.username, StubBackend.obj(
                    "favoriteData", StubBackend.parseArray(call.param("favoriteData")),
                    "groupData", StubBackend.parseArray(call.param("groupData"))));
            return StubBackend.ok();
        });
    }

    /** A shared phonebook entry (contact JSON); "bookid" is given one when missing. Returns the id. */
    public String addContact(JSONObject contact) {
        synchronized (backend) {
            JSONObject entry = StubBackend.parse(contact.toString());
            String id = entry.optString("bookid");
            if (id.isEmpty()) {
                id = backend.nextId();
                StubBackend.put(entry, "bookid", id);
            }
            phonebook.put(id, entry);
            return id;
        }
    }

    /** A top group of the phonebook's tree ("id", "name", "code", "children"). */
    public void addGroup(JSONObject group) {
        synchronized (backend) {
            groups.put(StubBackend.parse(group.toString()));
        }
    }

    /**
     * An entry of the corporate directory: contact fields for the search, and "ssoid",
     * "full_name", "dept_unit_code", "tel_no"… for the profile look-up.
     */
    public void addDirectoryEntry(JSONObject entry) {
        synchronized (backend) {
            directory.add(StubBackend.parse(entry.toString()));
        }
    }

    /** The stored phonebook entry, or null. */
    public JSONObject contact(String id) {
        synchronized (backend) {
            JSONObject contact = phonebook.get(id);
            return contact == null ? null : StubBackend.parse(contact.toString());
        }
    }

    private JSONArray visible(Call call) {
        List<JSONObject> seen = new ArrayList<>();
        for (JSONObject contact : phonebook.values()) {
            if (sees(call, contact)) {
                seen.add(contact);
            }
        }
        return StubBackend.copies(seen);
    }

    private static boolean sees(Call call, JSONObject contact) {
        return !"personal".equalsIgnoreCase(contact.optString("recordType"))
                || contact.optString("record_owner").equals(call.user.username);
    }

    private JSONObject create(Call call) throws Exception {
        String id = backend.nextId();
        JSONObject contact = StubBackend.obj("bookid", id);
        for (String field : FIELDS) {
            contact.put(field, call.param(field));
        }
        contact.put("recordType", "personal");
        contact.put("record_owner", call.user.username);
        phonebook.put(id, contact);
        return contact;
    }

    private JSONObject update(Call call, String id) throws Exception {
        JSONObject contact = phonebook.get(id);
        if (contact == null || !sees(call, contact)) {
            return StubBackend.refused("no such contact");
        }
        for (String field : FIELDS) {
            if (call.form.containsKey(field)) {
                contact.put(field, call.form.get(field));
            }
        }
        return StubBackend.ok();
    }

    private JSONObject delete(Call call, String id) throws Exception {
        JSONObject contact = phonebook.get(id);
        if (contact == null || !sees(call, contact)) {
            return StubBackend.refused("no such contact");
        }
        phonebook.remove(id);
        for (JSONObject stored : favorites.values()) {
            JSONArray list = stored.getJSONArray("favoriteData");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (!id.equals(list.getJSONObject(i).optString("bookid"))) {
                    kept.put(list.get(i));
                }
            }
            stored.put("favoriteData", kept);
        }
        return StubBackend.ok();
    }

    /** Whether a value of the entry (not a key) contains the query. */
    private static boolean matches(JSONObject entry, String query) {
        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            if (String.valueOf(entry.opt(keys.next())).toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }
}
