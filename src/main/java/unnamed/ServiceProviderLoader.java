/*
 * Finds every ServiceFactory through ServiceLoader once, during class initialization, picks the
 * one with the highest load priority and stores the service it creates in primary. If no factory
 * is found, the chosen one creates nothing, or loading throws, primary holds the result of
 * ServiceFactories.createMissing$default. That result is given the thrown error when there is one.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public final class ServiceProviderLoader {
    public static final ServiceProviderLoader INSTANCE = new ServiceProviderLoader();
    public static final PrimaryService primary;

    public final PrimaryService loadPrimary() {
        try {
            // ServiceFactory's own class loader is used, not the thread's context loader, so
            // discovery does not depend on the calling thread.
            List factories = SequenceLists.toList(IteratorSequences.asSequence(ServiceLoader.load(ServiceFactory.class, ServiceFactory.class.getClassLoader()).iterator()));
            Iterator iterator = factories.iterator();
            Object maxElement = null;
            // pick the factory with the highest load priority
            if (iterator.hasNext()) {
                maxElement = iterator.next();
                if (iterator.hasNext()) {
                    int maxPriority = ((ServiceFactory) maxElement).getLoadPriority();

                    do {
                        Object element = iterator.next();
                        int priority = ((ServiceFactory) element).getLoadPriority();
                        // Strict < keeps the earliest factory among equal priorities. Example:
                        // priorities 2, 5, 5 pick the first 5.
                        if (maxPriority < priority) {
                            maxElement = element;
                            maxPriority = priority;
                        }
                    } while (iterator.hasNext());
                }
            }

            ServiceFactory factory = (ServiceFactory) maxElement;
            PrimaryService service;
            if (factory != null) {
                PrimaryService created = ServiceFactories.tryCreate(factory, factories);
                service = created;
                if (created != null) {
                    return service;
                }
            }

            service = ServiceFactories.createMissing$default((Throwable) null, (String) null, 3, (Object) null);
            return service;
        } catch (Throwable error) {
            return ServiceFactories.createMissing$default(error, (String) null, 2, (Object) null);
        }
    }

    static {
        SystemProps.getBoolean("kotlinx.coroutines.fast.service.loader", true);
        // INSTANCE is assigned earlier in textual order, so it is non-null here.
        primary = INSTANCE.loadPrimary();
    }
}
