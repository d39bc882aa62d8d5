/*
 * Clears what the app keeps once per process and seeds the settings the app reads: the Android id,
 * under both Secure and System, and a local default Firebase app. Only then does it hand over to
 * the real onCreate, so the real startup finds these in place.
 */
package com.welsanor.frsipmobile.application;

/**
 * The app's Application as Robolectric makes it for each test (it picks this class by its name):
 * the real one, but what the app sets up once per process (Picasso's singleton, Koin) is dropped
 * first, because every test makes a new application in the same JVM; and the device has its
 * Android id, as every device does, and the Firebase project that a release build gets from its
 * google-services configuration (a local one: nothing here reaches Firebase).
 */
public class TestWelsanorMobileApplication extends WelsanorMobileApplication {

    @Override
    public void onCreate() {
        com.welsanor.messaging.application.TestMessagingApplication.forgetPicasso();
        // Koin's global context lives for the whole JVM. Stopping it lets this test's startup set
        // Koin up again, instead of meeting the one that an earlier test's Application started.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "5f0c1d2e3a4b6c7d");
        // a device answers Settings.System's android_id from Secure, where the key moved to
        android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "5f0c1d2e3a4b6c7d");
        // Firebase keeps its apps in a registry that outlives each test's Application, and a
        // second initializeApp for the default app throws. The check keeps it to one per JVM.
        if (com.google.firebase.FirebaseApp.getApps(this).isEmpty()) {
            com.google.firebase.FirebaseApp.initializeApp(this, new com.google.firebase.FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setProjectId("frsip-mobile-test").setApiKey("test").build());
        }
        // This runs last, so the real startup sees cleared singletons and seeded settings.
        super.onCreate();
    }
}
