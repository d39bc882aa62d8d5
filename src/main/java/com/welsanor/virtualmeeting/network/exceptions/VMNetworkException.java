/*
 * Turns a failed network response into a VMNetworkException whose message comes from the response
 * body. fromResponse decodes the body as UTF-8, parses it as JSON and walks the keys of its
 * "errors" object, logging each key with its value, and the last non-empty value becomes the
 * message. With no body, no parseable JSON or no "errors" object, the message comes from the
 * optional defaultMessage supplier, or is null without one. fromResponse$default lets callers
 * leave that supplier out.
 */
package com.welsanor.virtualmeeting.network.exceptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import kotlin.text.Charsets;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import unnamed.Logger;
import com.android.volley.NetworkResponse;

public final class VMNetworkException extends Exception {
   /**
    * Error keys mapped to their messages; null when the constructor was given null.
    */
   private final Map<String, String> error;
   public static final VMNetworkException.Companion Companion = new VMNetworkException.Companion((DefaultConstructorMarker)null);

   public VMNetworkException(String message, Map<String, String> error) {
      super(message);
      this.error = error;
   }

   public final Map<String, String> getError() {
      return this.error;
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      // Bit 2 of the mask marks an omitted default message
      public static VMNetworkException fromResponse$default(VMNetworkException.Companion companion, NetworkResponse response, Function0<String> defaultMessage, int mask, Object unused) {
         if ((mask & 2) != 0) {
            defaultMessage = null;
         }
         return companion.fromResponse(response, defaultMessage);
      }

      public final VMNetworkException fromResponse(NetworkResponse response, Function0<String> defaultMessage) {
         byte[] data;
         if (response != null) {
            data = response.data;
         } else {
            data = null;
         }

         // A missing body becomes the text "Unknown error", which is not valid JSON, so parsing
         // below fails and the default message is used.
         String jsonString = data != null ? new String(data, Charsets.UTF_8) : null;
         if (jsonString == null) {
            jsonString = "Unknown error";
         }

         JSONObject json;
         try {
            json = new JSONObject(jsonString);
         } catch (Exception e) {
            json = null;
         }

         JSONObject errors;
         if (json != null) {
            errors = json.optJSONObject("errors");
         } else {
            errors = null;
         }

         Iterator<String> keys;
         if (errors != null) {
            keys = errors.keys();
         } else {
            keys = null;
         }

         if (!Objects.nonNull(keys)) {
            keys = null;
         }

         if (keys == null) {
            return new VMNetworkException(defaultMessage != null ? defaultMessage.invoke() : null, (Map<String, String>)null);
         }

         Map<String, String> errorMap = new HashMap<>();
         String errorMsg = null;

         while(keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values, such as numbers, into their text form.
            String value = errors.optString(key);
            errorMap.put(key, value);
            // Empty values are stored but never become the message, and each later non-empty value
            // overwrites an earlier one, so for {"email":"Invalid","name":""} the message is
            // "Invalid".
            if (value != null && value.length() != 0) {
               errorMsg = value;
            }

            Logger.log("VMNetworkException key:" + key + ", msg:" + value);
         }

         // defaultMessage is invoked only when no key produced a non-empty value.
         if (errorMsg == null) {
            if (defaultMessage != null) {
               errorMsg = defaultMessage.invoke();
            } else {
               errorMsg = null;
            }
         }

         return new VMNetworkException(errorMsg, (Map<String, String>)null);
      }
   }
}
