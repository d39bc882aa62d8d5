/*
 * Models a server list of contacts that Gson fills from either a "list" or a "favoriteData" key.
 * Its companion works the other way: it turns contacts back into the JSON array string that the
 * favorite update endpoint sends as favoriteData.
 */
package com.welsanor.contacts.refactor.data.source.remote;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Contact;
import kotlin.jvm.internal.DefaultConstructorMarker;
import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;

public final class FavoriteList {
    public static final Companion Companion = new Companion(null);

    /**
     * Gson reads either key into this field. When written out, it uses "list".
     */
    @SerializedName(alternate = "favoriteData", value = "list")
    private List<? extends Contact> favorites;

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Builds one JSON object per contact, in list order. An empty list gives "[]". A null list
         * fails the not-null check before any work is done.
         */
        public final String toFavoriteData(List<? extends Contact> list) {
            try {
                Intrinsics.checkNotNullParameter(list, "favorites");
                JSONArray jSONArray = new JSONArray();
                Iterator<? extends Contact> it = list.iterator();
                while (it.hasNext()) {
                    Contact contact = it.next();
                    JSONObject jSONObject = new JSONObject();

                    // Each entry carries the contact's user id as bookid, a fixed type "local", an
                    // empty group, and a nested displayData holding first and last name.
                    JSONObject put = jSONObject.put("bookid", contact.getUserId());

                    JSONObject put2 = put.put("type", "local");

                    JSONObject put3 = put2.put("group", "");

                    JSONObject put4 = put3.put("displayData", new JSONObject().put("firstname", contact.getFirstName()).put("lastname", contact.getLastName()));

                    jSONArray.put(put4);
                }
                String jSONArray2 = jSONArray.toString();
                Intrinsics.checkNotNullExpressionValue(jSONArray2, "toString(...)");
                Logger.log("toFavoriteData = " + jSONArray2);
                return jSONArray2;
            } catch (Throwable th) {
                // Any failure, including checked JSON exceptions, is rethrown unchanged and is not
                // wrapped.
                throw rethrow(th);
            }
        }
    }

    public final List<Contact> getFavorites() {
        return (List<Contact>) this.favorites;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
