/*
 * Holds the Application that the Retrofit repositories are built with and hands it out as their
 * Context.
 */
package com.welsanor.frsiplibrary.network.retro;

import android.app.Application;
import android.content.Context;

/**
 * Base of the repositories that call the server through Retrofit. Its calls go through
 * safeApiCall (SafeApiCall.kt), which turns every outcome into a Result.
 */
public abstract class WelsanorRepository {

    private final Application application;

    public WelsanorRepository(Application application) {
        this.application = application;
    }

    /**
     * This is always the Application object, so it stays valid past any screen's lifetime.
     */
    public Context getContext() {
        return application;
    }
}
