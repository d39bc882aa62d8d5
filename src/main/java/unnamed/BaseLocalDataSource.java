/*
 * Holds the Application for local data sources and supplies the contact list's two standard
 * queries, which subclasses use or override to serve ContactsLocalSource.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import androidx.sqlite.db.SupportSQLiteQuery;

import com.welsanor.contacts.refactor.data.source.local.ContactQueries;
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalSource;

/**
 * Base of the data sources kept on the device: the application they work in, the queries of their
 * lists and what they offer (ContactsLocalSource).
 */
public abstract class BaseLocalDataSource implements ContactsLocalSource {

    private final Application application;

    public BaseLocalDataSource(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * An Application is itself a Context, so the same long-lived object is returned and not any
     * screen's context.
     */
    public Context getContext() {
        return application;
    }

    /** The whole list, in list order. */
    public SupportSQLiteQuery contactFilter() {
        // Both queries are open to override, so a source can narrow its list.
        return ContactQueries.all();
    }

    /** The favourites, in list order. */
    public SupportSQLiteQuery favoriteFilter() {
        return ContactQueries.favorites();
    }
}
