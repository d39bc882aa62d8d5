/*
 * Acts as the abstract Application base for the messaging client. onCreate sets up image storage,
 * the XMPP helpers, the dependency component and the shared Messaging instance, installs an HTTPS
 * socket factory, and builds the app-wide Picasso singleton, whose network loads are also written
 * to the image cache. Subclasses supply rooms, contacts, service classes, the app key and feature
 * flags through the abstract methods, and the search methods pass keywords to ChatContactSearch.
 * The public fields hold state shared with activities and the service, and the lifecycle callbacks
 * forward sign-out, directory and foreground events to Messaging and MessageRepository.
 */
package com.welsanor.messaging.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.OkHttpDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import unnamed.AppComponent;
import unnamed.AppModule;
import unnamed.AvatarCacheCleaner;
import com.squareup.okhttp.Cache;
import unnamed.CacheHelper;
import unnamed.ChatContactSearch;
import com.squareup.okhttp.OkHttpClient;
import unnamed.ImageFileDirectory;
import unnamed.Logger;
import unnamed.Room;
import unnamed.SslSocketFactory;
import unnamed.StreamUtils;

public abstract class MessagingApplication extends FrsipApplication {

    /**
     * Built in onCreate through setComponent, so it is null until onCreate has run.
     */
    public AppComponent component;
    /**
     * Holds whichever activity last called setCurrentActivity.
     */
    public MessagingBaseActivity currentActivity;
    public FrsipMessagingService messagingService;
    public String userName;
    public boolean ready;

    public abstract int getNotificationId();

    public abstract Room getRoomByName(String roomName);

    public abstract Room getRoomByJid(String jid);

    public abstract ArrayList<Room> getRoomsForDomain(String domain);

    public abstract ArrayList<Room> getRoomsForServer(String server);

    public abstract ArrayList<Room> getContactsForDomain(String domain);

    public abstract ArrayList<Room> getContactsForServer(String server);

    public abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

    public abstract Class<? extends FrsipMessagingJobService> getJobServiceClass();

    public abstract void updateUsers(List<User> contacts);

    /**
     * Called from inside this class's onCreate, so an override must not rely on state that a
     * subclass sets only after calling super.onCreate.
     */
    public abstract String getAppKey();

    public   abstract Map<String, Boolean> getFeatureFlags();

    /** The app's contacts a new chat can be started with (IM ids and SMS numbers). */
    public ArrayList<Room> searchSystemContacts(String keyword) {
        return ChatContactSearch.searchSystem(this, keyword);
    }

    /** The users of the chat directory of the local server. */
    public ArrayList<Room> searchLocalContacts(String keyword) {
        // Uses the subclass's contact list for the server name "" as the search pool, then filters
        // it by keyword.
        return ChatContactSearch.searchLocal(getContactsForServer(""), keyword);
    }

    /** The device's contacts, chatted with by SMS. */
    public ArrayList<Room> searchNativeContacts(String keyword) {
        return ChatContactSearch.searchNative(this, keyword);
    }

    public ArrayList<Room> searchCorporateContacts(String keyword) {
        return ChatContactSearch.searchCorporate(this, keyword);
    }

    /**
     * Which contact sources the new-chat screen offers (tabs): the app's contacts always; the
     * device's and the corporate directory where the server grants them.
     */
    public Map<String, Boolean> getContactSupportStatus() {
        // A new map is built on each call, so a change in the SMS licence or corporate setting
        // shows up the next time the new-chat screen asks.
        Map<String, Boolean> sources = new java.util.HashMap<>();
        sources.put("system-contacts-support", true);
        sources.put("native-contacts-support", unnamed.AppSettings.isSmsLicensed(this));
        sources.put("corporate-contacts-support", unnamed.CorporateFeatures.isCorporateEnabled(this));
        return sources;
    }

    /** The app's screens turn with the device (none is held in landscape). */
    public boolean isLandscapeOnly() {
        return false;
    }

    public final void setComponent(AppComponent component) {
        this.component = component;
    }

    public void setCurrentActivity(MessagingBaseActivity activity) {
        currentActivity = activity;
    }

    public FrsipMessagingService getMessagingService() {
        return messagingService;
    }

    public void setMessagingService(FrsipMessagingService service) {
        messagingService = service;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void signOut(boolean shouldUnregisterDevice, SignOutType type) {
        // The base sign-out runs in every case. The early return means Messaging.onSignOut runs
        // only when the device is not being unregistered.
        super.signOut(shouldUnregisterDevice, type);
        Logger.debug("signOut: shouldUnregisterDevice: %s", shouldUnregisterDevice);
        if (shouldUnregisterDevice) {
            return;
        }
        Messaging.onSignOut(this);
    }

    @Override
    public void updateContactDirectory(Map<String, Map<String, String>> contactsByServer) {
        MessageRepository.getInstance(this).updateContactDirectory(contactsByServer);
    }

    public final void clearLegacyAvatarCache() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags default to true, so the first call clears the avatar cache. Once both are
        // stored as false, later calls skip it; either flag still true is enough to clear again.
        if (prefs.getBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3", true)
          || prefs.getBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3_1", true)) {
            // Picasso.with returns the singleton installed in onCreate, which is why onCreate
            // calls this method last.
            AvatarCacheCleaner.clear(Picasso.with(this));
            // Each flag is written through its own editor and applied asynchronously, so the write
            // is not guaranteed on disk when this method returns.
            prefs.edit().putBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3", false).apply();
            prefs.edit().putBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3_1", false).apply();
        }
    }

    @Override
    public void onAppBackgrounded() {
        super.onAppBackgrounded();
    }

    @Override
    public void onAppForegrounded() {
        super.onAppForegrounded();
        // The base class handles foregrounding first, and then the repository is told so it can
        // act on the return to the foreground.
        MessageRepository.getInstance(this).onAppForegrounded();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before any image load, because the request handler below reads downloaded
        // bytes through ImageFileDirectory.
        ImageFileDirectory.init(this, getAppKey());
        XmppConnectionUtils.init();
        setComponent(new AppComponent(this, new AppModule(this)));
        Messaging.getInstance().setApplication(this);

        // Install SSL socket factory
        SslSetup.installSslSocketFactory(this);

        // Install Picasso cache
        OkHttpClient client = new OkHttpClient();
        // Integer.MAX_VALUE bytes is the size cap for the HTTP disk cache, so in practice its size
        // is limited only by the storage under the cache directory.
        client.setCache(new Cache(CacheHelper.getCacheDirectory(this), Integer.MAX_VALUE));

        // The same CacheHelper object serves as Picasso's in-memory cache below.
        CacheHelper cache = new CacheHelper(this);
        final OkHttpDownloader downloader = new OkHttpDownloader(client);

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(downloader);
        builder.memoryCache(cache);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                if (exception != null && exception.getLocalizedMessage() != null) {
                    exception.getLocalizedMessage().contains("304");
                }
            }
        });
        // canHandleRequest accepts http and https requests, so those loads go through the
        // downloader above.
        builder.addRequestHandler(new RequestHandler() {

            @Override
            public boolean canHandleRequest(Request data) {
                String scheme = data.uri.getScheme();
                return "http".equals(scheme) || "https".equals(scheme);
            }

            @Override
            public Result load(Request data, int networkPolicy) throws IOException {
                // Fetches through the OkHttp client configured above, so HTTP responses can be
                // served from or stored in its disk cache.
                Downloader.Response response = downloader.load(data.uri, networkPolicy);
                // A null response or stream yields a null Result, which Picasso treats as no image
                // from this handler.
                if (response == null) {
                    return null;
                }

                InputStream inputStream = response.getInputStream();
                if (inputStream == null) {
                    return null;
                }

                // Buffer the downloaded image so it can be both cached and returned to Picasso
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int bytesRead;
                // read returns -1 only at end of stream. For a 2500-byte image the chunks are
                // 1024, 1024 and 452 bytes before it stops.
                while ((bytesRead = inputStream.read(buffer)) > -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
                // The key comes from the full URI string, so the same URL always maps to the same
                // cache entry.
                String cacheKey = CacheHelper.getCacheKey(MessagingApplication.this, data.uri.toString());
                // The first copy of the buffered bytes goes to the app's own image cache before
                // Picasso gets anything.
                Messaging.getInstance().cacheImage(MessagingApplication.this, cacheKey, ImageFileDirectory.readStream(StreamUtils.fromInputStream(new ByteArrayInputStream(outputStream.toByteArray()))));
                // A second, separate stream over the same bytes is handed to Picasso, because the
                // first copy was consumed by the caching step.
                return new Result(new ByteArrayInputStream(outputStream.toByteArray()), Picasso.LoadedFrom.NETWORK);
            }
        });

        Picasso picasso = builder.build();
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        // This must come before any Picasso.with call. Picasso throws IllegalStateException if a
        // singleton already exists, and Picasso.with would create a default one lacking this
        // downloader and memory cache.
        Picasso.setSingletonInstance(picasso);
        clearLegacyAvatarCache();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Drops Messaging's reference to this application, matching the setApplication(this) call
        // in onCreate.
        Messaging.getInstance().setApplication(null);
    }

    public static class SslSetup {

        public static void installSslSocketFactory(Context context) {
            try {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one. Any such exception ends setup at the catch below, and onCreate
                // continues.
                HttpsURLConnection.setDefaultSSLSocketFactory(new SslSocketFactory(context, new Handler()));
                // The platform's verifier is read before it is replaced, so the wrapper can hand
                // every check to it.
                final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return platformVerifier.verify(hostname, session);
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
