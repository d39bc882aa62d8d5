/*
 * Holds one process-wide LiveData for a draft string. The instance is created when HOLDER is
 * initialized. Companion.getInstance reaches it through a Kotlin Lazy that calls holderInstance
 * once and caches the result, so every caller observes and posts to the same object.
 */
package com.welsanor.messaging.v2.models;

import kotlin.LazyKt;

import kotlin.Lazy;
import androidx.lifecycle.MutableLiveData;

public final class DraftLiveData extends MutableLiveData<String> {
    public static final DraftLiveData.Companion Companion = new DraftLiveData.Companion();
    private static final Lazy<DraftLiveData> instanceDelegate = LazyKt.lazy(() -> holderInstance());

    public static final Lazy getInstanceDelegate() {
        return instanceDelegate;
    }

    public static final DraftLiveData holderInstance() {
        return HOLDER.INSTANCE.getInstance();
    }

    public static final class Companion {

        public Companion() {}

        public final DraftLiveData getInstance() {
            return (DraftLiveData) DraftLiveData.getInstanceDelegate().getValue();
        }
    }

    public static final class HOLDER {
        /**
         * Created once, during the JVM's class initialization of HOLDER.
         */
        private static final DraftLiveData instance = new DraftLiveData();
        public static final DraftLiveData.HOLDER INSTANCE = new DraftLiveData.HOLDER();

        public final DraftLiveData getInstance() {
            return instance;
        }
    }
}
