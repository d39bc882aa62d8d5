/*
 * Declares the Retrofit endpoints for the phonebook, profile lookup, paged and corporate contact
 * lists, and the favorite list. Each method takes a trailing Continuation, so it is a Kotlin
 * suspend function seen from Java: the Object it returns is either the suspended marker or the
 * finished Response, and the result arrives through the continuation. Most paths include an appUrl
 * segment, while the corporate search and favorite endpoints use fixed paths. The create and
 * update calls send the same form fields, and update also carries the id in the path. The nested
 * defaults holder supplies the omitted group data for updateFavoriteList.
 */
package com.welsanor.contacts.refactor.data.source.remote;

import java.util.List;

import org.json.JSONArray;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import unnamed.Contact;
import unnamed.ContactsAndGroupsResponse;
import kotlin.coroutines.Continuation;
import unnamed.ExactMatchResponse;
import unnamed.FavoriteListResponse;
import unnamed.GenericResponse;
import unnamed.ContactCreateResponse;

/**
 * Handles api calls related to contacts
 */
public interface ContactApi {

  /**
   * call APIs to get all contact list with or without group list
   */
  @GET("v2/get/{appUrl}/phonebook")
  Object getContactsAndGroups(
      @Path("appUrl") String appUrl,
      @Query("allfields") String allFields,
      Continuation<? super Response<ContactsAndGroupsResponse>> continuation
  );

  /**
   * Get all contacts list
   */
  @GET("get/{appUrl}/phonebook")
  Object getContacts(
      @Path("appUrl") String appUrl,
      @Query("allfields") String allFields,
      Continuation<? super Response<List<Contact>>> continuation
  );

  /**
   * Get contact details
   */
  @GET("get/{appUrl}/phonebook/{id}")
  Object getContact(
      @Path("appUrl") String appUrl, @Path("id") String id,
      Continuation<? super Response< Contact>> continuation
  );

  /**
   * Add a contact
   */
  @FormUrlEncoded
  @POST("post/{appUrl}/phonebook/")
  Object createContact(
      @Path("appUrl") String appUrl,
      @Field("firstname") String firstName,
      @Field("lastname") String lastName,
      @Field("firstname_p") String firstNamePhonetic,
      @Field("lastname_p") String lastNamePhonetic,
      @Field("othername") String otherName,
      @Field("nametitle") String nameTitle,
      @Field("phone_number") String phoneNumber,
      @Field("mobile_number") String mobileNumber,
      @Field("other_number") String otherNumber,
      @Field("sms_number") String smsNumber,
      @Field("fax") String fax,
      @Field("email") String email,
      @Field("company") String company,
      @Field("jobTitle") String jobTitle,
      @Field("department") String department,
      @Field("location") String location,
      Continuation<? super Response<ContactCreateResponse>> continuation
  );

  /**
   * Update a contact details
   */
  @FormUrlEncoded
  @POST("put/{appUrl}/phonebook/{id}")
  Object updateContact(
      @Path("appUrl") String appUrl,
      @Path("id") String id,
      @Field("firstname") String firstName,
      @Field("lastname") String lastName,
      @Field("firstname_p") String firstNamePhonetic,
      @Field("lastname_p") String lastNamePhonetic,
      @Field("othername") String otherName,
      @Field("nametitle") String nameTitle,
      @Field("phone_number") String phoneNumber,
      @Field("mobile_number") String mobileNumber,
      @Field("other_number") String otherNumber,
      @Field("sms_number") String smsNumber,
      @Field("fax") String fax,
      @Field("email") String email,
      @Field("company") String company,
      @Field("jobTitle") String jobTitle,
      @Field("department") String department,
      @Field("location") String location,
      Continuation<? super Response<GenericResponse>> continuation
  );

  /**
   * Delete a contact from server
   *
   * @param id id of the contact
   */
  @POST("delete/{appUrl}/phonebook/{id}")
  Object deleteContact(
      @Path("appUrl") String appUrl,
      @Path("id") String id,
      Continuation<? super Response<GenericResponse>> continuation
  );

  /**
   * Method to get ExactMatchResponse
   */
  @GET("get/{appUrl}/profile/{id}")
  Object getExactMatch(
      @Path("appUrl") String appUrl,
      @Path("id") String id,
      Continuation<? super Response<ExactMatchResponse>> continuation
  );

  /**
   * Pages through the listing with start, limit and page query values. The body is read into
   * FavoriteList, so the contacts must come under its "list" or "favoriteData" key.
   */
  @GET("get/{appUrl}/phonebook/view/list")
  Object getUchatContacts(
      @Path("appUrl") String appUrl,
      @Query("start") int start,
      @Query("limit") int limit,
      @Query("page") int page,
      Continuation<? super Response<FavoriteList>> continuation
  );

  /**
   * Unlike the phonebook calls, this path has no appUrl segment. The search text goes in the query
   * parameter, and paging uses only start and limit.
   */
  @GET("get/phonebook/corporatephonebook/view/list")
  Object searchCorporateContacts(
      @Query("query") String query,
      @Query("start") int start,
      @Query("limit") int limit,
      Continuation<? super Response<FavoriteList>> continuation
  );

  /**
   * This API call to get the favorite list
   */
  @GET("get/frsipswitchboard/frsipswitchboard/favoritebuddies")
  Object getFavoriteListTsgh(
      Continuation<? super Response<FavoriteListResponse>> continuation
  );

  /**
   * Update data in favorite list
   *
   * @param favoriteData : Data in the favorite list (JSONArray in String)
   * @param groupData    : Data in group list (JSONArray in String)
   */
  @FormUrlEncoded
  @POST("put/frsipswitchboard/frsipswitchboard/favoritebuddies")
  Object updateFavoriteList(
      @Field("favoriteData") String favoriteData,
      @Field("groupData") String groupData,
      Continuation<? super Response<GenericResponse>> continuation
  );

  /**
   * Static helper for calling updateFavoriteList with default arguments. The int mask marks which
   * parameters the caller left out.
   */
  final class UpdateFavoriteListDefaults {

    public static Object updateFavoriteList$default(
        ContactApi contactApi, String s, String s2,
        Continuation continuation, int i, Object obj) {
      // A non-null final argument is never accepted, so this path only serves direct calls, not
      // super calls.
      if (obj != null) {
        throw new UnsupportedOperationException(
            "Super calls with default arguments not supported in this target, function: updateFavoriteList");
      }
      // Bit 2 is the second parameter, groupData. When it is set, the caller's value is replaced
      // by an empty JSON array, so the server gets "[]". The favoriteData bit (1) is not checked
      // and is passed through as given.
      if ((i & 2) != 0) {
        s2 = new JSONArray().toString();
      }
      // Forwards to the real endpoint with the same continuation, so the return value is the
      // endpoint's suspended marker or its Response.
      return contactApi.updateFavoriteList(s, s2, continuation);
    }
  }
}
