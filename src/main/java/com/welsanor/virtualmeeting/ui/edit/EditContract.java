/*
 * Gathers the types that the meeting edit screen and its child pages share: the calls a page may
 * make on the activity, the loading states it can raise, the mode the screen runs in, the tabs it
 * shows and the result it ends with. A page fills in and checks a meeting through validateVM
 * before submitVM saves it. The screen then closes through finishWithResult with a FinishAction.
 */
package com.welsanor.virtualmeeting.ui.edit;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;

import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.Lazy;
import unnamed.LoadingFlag;

/**
 * The meeting edit screen: its modes, its tabs, how it ends, and what its child pages may ask of
 * the activity.
 */
public interface EditContract {
    /**
     * Called by the edit screen's pages. DefaultImpls.deleteVM$default supplies the default
     * argument of deleteVM for callers that leave it out.
     */
    interface ActivityControl {
        /**
         * The Boolean may be null, which is also what leaving the argument out gives through
         * deleteVM$default.
         */
        void deleteVM(Boolean value);

        void selectContentType(ContentType contentType);

        /**
         * Sets or clears one loading state; the screen stays busy while any is set.
         */
        void showLoading(LoadingContent content, boolean loading);

        /**
         * Saves a new meeting or updates the loaded one, then ends the screen.
         */
        Object submitVM(VirtualMeeting vm, Continuation<? super Unit> continuation);

        void showDetailPage();

        void showAttendeesPage();

        /**
         * Takes the children's input into vm and checks it, showing what is wrong.
         */
        boolean validateVM(VirtualMeeting vm);

        /**
         * Ends the screen, reporting how it ended and which meeting it concerns.
         */
        void finishWithResult(FinishAction action, VirtualMeeting vm);

        void refreshOptionsMenu();

        /**
         * Each constant holds its own bit, so several loading states can be OR-ed into one int and
         * tested one at a time.
         */
        public enum LoadingContent {
            /**
             * The values run 1, 2, 4, then 16 and 32, each a single bit, so no two states overlap.
             */
            REQUESTING_VM(new LoadingFlag(1)),

            REQUESTING_VM_GET(new LoadingFlag(2)),

            REQUESTING_VM_CALL_TO(new LoadingFlag(4)),

            SUBMITTING_VM(new LoadingFlag(16)),

            DELETING_VM(new LoadingFlag(32));

            private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

            public static final LoadingContent.Companion Companion = new LoadingContent.Companion(null);

            /**
             * values() returns a new array on every call, so one copy is kept here and reused.
             */
            private static final LoadingContent[] values = values();

            // bits of all loading contents combined
            private static final Lazy<Integer> mask$delegate = LazyKt.lazy(() -> computeMask());

            /**
             * Set once per constant in the constructor and never changed.
             */
            private final LoadingFlag flag;

            public static final class Companion {
                public Companion() {
                }

                /**
                 * The marker argument is ignored; this constructor only forwards to the
                 * no-argument one.
                 */
                public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                    this();
                }
            }

            LoadingContent(LoadingFlag loadingFlag) {
                this.flag = loadingFlag;
            }

            /**
             * These two methods hand the private mask delegate and the cached array to code
             * outside the enum, which reads them from a static context.
             */
            public static final Lazy access$getMask$delegate$cp() {
                return mask$delegate;
            }

            public static final LoadingContent[] access$getValues$cp() {
                return values;
            }

            public static EnumEntries<LoadingContent> getEntries() {
                return $ENTRIES;
            }

            /**
             * Combines every constant's bit: 1 | 2 | 4 | 16 | 32 = 55. The result is computed once, on
             * first use, through the lazy mask delegate.
             */
            private static final int computeMask() {
                // Reads the cached array, which is assigned before the mask delegate and long
                // before the delegate is first read.
                LoadingContent[] contents = LoadingContent.values;
                int mask = 0;
                for (LoadingContent content : contents) {
                    // Example: after REQUESTING_VM and REQUESTING_VM_GET the mask is 1 | 2 = 3,
                    // and REQUESTING_VM_CALL_TO takes it to 7.
                    mask |= content.flag.getValue();
                }
                return mask;
            }

            public final LoadingFlag getFlag() {
                return this.flag;
            }
        }

        final class DefaultImpls {
            /**
             * Bit 1 of mask means the caller left out value, which then becomes null. A non-null
             * superCall is always rejected.
             */
            public static void deleteVM$default(ActivityControl control, Boolean value, int mask, Object superCall) {
                if (superCall != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteVM");
                } else {
                    // Example: mask 1 turns any passed value into null, while mask 0 passes the
                    // value on unchanged.
                    if ((mask & 1) != 0) {
                        value = null;
                    }

                    control.deleteVM(value);
                }
            }
        }
    }

    /**
     * The result an edit screen ends with, whether it was created, edited, deleted or cancelled.
     */
    enum FinishAction {
        CANCELLED,
        CREATED,
        EDITED,
        DELETED;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<FinishAction> getEntries() {
            return $ENTRIES;
        }
    }

    enum Mode {
        EDIT,
        CREATE,
        VIEW,
        INVALID;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        /**
         * The Companion exposes the cached values array.
         */
        public static final Mode.Companion Companion = new Mode.Companion(null);

        /**
         * Mode keeps its own single array from values() for Companion.getValues, so repeated reads
         * do not allocate.
         */
        private static final Mode[] values = values();

        public static EnumEntries<Mode> getEntries() {
            return $ENTRIES;
        }

        public static final class Companion {
            /**
             * This returns the one shared array rather than a copy, so callers must not write into it.
             */
            public final Mode[] getValues() {
                return Mode.values;
            }

            public Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }
    }

    /**
     * The tabs of the edit screen.
     */
    enum TabContentType {
        Detail,
        Attendees;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<TabContentType> getEntries() {
            return $ENTRIES;
        }
    }
}
