/*
 * Supplies the push configuration with the app's service classes. Subclasses name their
 * RootService and RootJobService classes, and the PushConfig getters return them unchanged. It
 * keeps the Context and Application given at construction for callers to read, and always reports
 * itself disabled.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * The app's services, named by the app, for the pushes that reach it through its own
 * notification web socket: the SIP service is its service, the SIP job service its job service.
 */
public abstract class ServiceConfigBase implements PushConfig {

    private final Context context;
    private final Application application;

    public ServiceConfigBase(Context context, Application application) {
        this.context = context;
        this.application = application;
    }

    public Context getContext() {
        return context;
    }

    public Application getApplication() {
        return application;
    }

    public abstract Class<? extends RootService> getServiceClass();

    public abstract Class<? extends RootJobService> getJobServiceClass();

    /**
     * The service that keeps the web socket open runs already: the others start through their
     * job services.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        // The PushConfig names only defer to the subclass's abstract getters, so a subclass
        // supplies each class once.
        return getServiceClass();
    }

    @Override
    public Class<? extends RootJobService> getRootJobServiceClass() {
        return getJobServiceClass();
    }
}
