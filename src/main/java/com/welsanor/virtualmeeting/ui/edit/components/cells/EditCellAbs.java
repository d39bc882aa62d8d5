/*
 * Base for cells that edit one field of a meeting, identified by a ContentType read from the XML
 * contentType attribute or set with setContentType, which also picks the title through
 * titleParser. setIn runs the input through the converter returned by getInputOutputCellConverter,
 * stores the result as outValue and convertedValue without notifying, and can clear the modified
 * flag. Edits made by a subclass go through updateOutValue with notification, which sets modified
 * and calls onModifiedListener with the content type, the cell and the new value. Subclasses
 * supply setTitle, applyValue and setAllowModify, and may override the converter accessors to keep
 * the converter elsewhere.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import com.welsanor.virtualmeeting.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Arrays;

import com.welsanor.virtualmeeting.ui.ContentType;

import kotlin.LazyKt;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import unnamed.Logger;
import unnamed.StringGrabber;
import kotlin.Unit;

/**
 * Base edit cell: converts an input value into the value it edits for its content type and
 * reports changes to the modified listener.
 * Note: the content type must be set before setIn is called.
 */
public abstract class EditCellAbs<In, Out> extends FrameLayout implements IEditCell<In, Out> {
    public static final EditCellAbs.Companion Companion = new EditCellAbs.Companion(null);

    /**
     * Looks up the string resource id that the content type returns from getTitleStringId.
     */
    public static final Function2<ContentType, StringGrabber, String> defaultTitleParser =
            (contentType, stringGrabber) -> defaultTitle(contentType, stringGrabber);

    /**
     * Built on first access and then shared, so every view given these params holds the same
     * object, and changing it changes them all.
     */
    public static final Lazy<LinearLayout.LayoutParams> defaultLayoutParams = LazyKt.lazy(() -> createDefaultLayoutParams());

    /**
     * Builds the ContextStringGrabber from the constructor's plain context, not the theme-wrapped
     * one passed to super, on the first title lookup.
     */
    public final Lazy stringGrabberDelegate;

    /**
     * Set true by a notifying updateOutValue and cleared by setIn with reset true.
     */
    public boolean modified;

    public Function3<? super ContentType, ? super IEditCell<In, Out>, ? super Out, Unit> onModifiedListener;

    public Out outValue;

    /**
     * Last value produced by setIn; unlike outValue, later edits do not move it.
     */
    public Out convertedValue;

    public ContentType contentType;

    /**
     * Read through getInputOutputCellConverter, which a subclass may override to use its own field
     * and leave this one null.
     */
    public Function2<? super ContentType, ? super In, ? extends Out> inputOutputCellConverter;

    public Function2<? super ContentType, ? super StringGrabber, String> titleParser;

    public EditCellAbs(Context context) {
        // Mask 14 sets bits 2, 4 and 8, so attrs, defStyleAttr and defStyleRes take their defaults
        // of null, 0 and 0.
        this(context, null, 0, 0, 14, null);
    }

    public EditCellAbs(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0, 12, null);
    }

    public EditCellAbs(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0, 8, null);
    }

    public EditCellAbs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask,
                       DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr,
                (mask & 8) != 0 ? 0 : defStyleRes);
    }

    public EditCellAbs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes serves both as the theme of this view's context and, below, as the style for
        // resolving attributes.
        super(new ContextThemeWrapper(context, defStyleRes), attrs, defStyleAttr);
        this.stringGrabberDelegate = LazyKt.lazy(() -> createStringGrabber(context));
        this.titleParser = defaultTitleParser;
        this.contentType = ContentType.INVALID;
        // The TypedArray must be recycled once contentType has been read from it.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditCellAbs, defStyleAttr, defStyleRes);
        // -1 marks the attribute as absent; any other value is an index into
        // ContentType.Companion.getValues().
        int typeIndex = array.getInt(R.styleable.EditCellAbs_contentType, -1);
        if (typeIndex != -1) {
            // getOrNull turns an out-of-range index into null, so a bad value leaves the type
            // INVALID and only triggers the warning below instead of throwing.
            ContentType type = ArraysKt.getOrNull(ContentType.Companion.getValues(), typeIndex);
            if (type != null) {
                // A view under construction is not laid out yet, so the title is deferred to the
                // first layout, by which time a subclass constructor has assigned fields such as
                // its title view.
                this.setContentType(type);
            }
        }
        if (this.contentType == ContentType.INVALID) {
            Logger.warn("no contentType was specified in xml");
        }
        array.recycle();
    }

    public static final String defaultTitle(ContentType contentType, StringGrabber stringGrabber) {
        return stringGrabber.getString(contentType.getTitleStringId());
    }

    public static final LinearLayout.LayoutParams createDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public static final Lazy access$getDefaultLayoutParams$cp() {
        return defaultLayoutParams;
    }

    private final StringGrabber getStringGrabber() {
        return (StringGrabber) this.stringGrabberDelegate.getValue();
    }

    public static final ContextStringGrabber createStringGrabber(Context context) {
        return new ContextStringGrabber(context);
    }

    public final ContentType getContentType() {
        return this.contentType;
    }

    public Function2<ContentType, In, Out> getInputOutputCellConverter() {
        return (Function2<ContentType, In, Out>) this.inputOutputCellConverter;
    }

    public Function3<ContentType, IEditCell<In, Out>, Out, Unit> getOnModifiedListener() {
        return (Function3<ContentType, IEditCell<In, Out>, Out, Unit>) (Function3)
                this.onModifiedListener;
    }

    public Out getOutValue() {
        return this.outValue;
    }

    public final Function2<ContentType, StringGrabber, String> getTitleParser() {
        return (Function2<ContentType, StringGrabber, String>) this.titleParser;
    }

    public void applyTitle(ContentType contentType) {
        Function2<? super ContentType, ? super StringGrabber, String> titleParser = this.titleParser;
        // With a null titleParser the title text stays as it is.
        if (titleParser != null) {
            this.setTitle(titleParser.invoke(contentType, this.getStringGrabber()));
        }

    }

    public void updateOutValue(Out value, boolean notifyModified) {
        // areEqual is null-safe equality, so setting the same value again, or null over null, does
        // nothing and fires no listener.
        if (!Intrinsics.areEqual(this.outValue, value)) {
            this.outValue = value;
            // Runs before the listener, so the view already shows the new value when the listener
            // sees it.
            this.applyValue(value);
            if (notifyModified) {
                // A notifying change marks the cell modified even if the value later returns to
                // convertedValue.
                this.setModified(true);
                Function3 listener = this.getOnModifiedListener();
                if (listener != null) {
                    listener.invoke(this.contentType, this, this.getOutValue());
                }
            }
        }
    }

    public final void setContentType(ContentType value) {
        // INVALID is only the starting value; setting it throws IllegalStateException.
        if (value == ContentType.INVALID) {
            String s = "cannot set contentType to " + value + ", that is not supposed to happen";
            throw new IllegalStateException(s.toString());
        } else {
            // Setting the current type again neither reapplies the title nor adds a listener.
            if (this.contentType != value) {
                this.contentType = value;
                // A view that is laid out with no layout pending gets the title now; otherwise it
                // waits for the next layout pass.
                if (this.isLaidOut() && !this.isLayoutRequested()) {
                    this.applyTitle(value);
                } else {
                    // apply the title once the next layout pass is done
                    View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Removing itself first makes the listener fire once; each deferred
                            // change adds its own listener.
                            v.removeOnLayoutChangeListener(this);
                            EditCellAbs.this.applyTitle(value);
                        }
                    };
                    this.addOnLayoutChangeListener(listener);
                }

            }
        }
    }

    public void setIn(In in, boolean reset) {
        if (this.getContentType() != ContentType.INVALID) {
            Object converted;
            Function2<ContentType, In, Out> converter = this.getInputOutputCellConverter();
            if (converter != null) {
                converted = converter.invoke(this.getContentType(), in);
            } else {
                converted = null;
            }

            // Trace: if the converter returns value A, outValue becomes A without any
            // notification, convertedValue becomes A, and reset true clears modified.
            if (converted != null) {
                // notifyModified false keeps setIn from marking the cell modified or calling the
                // listener; if A already equals outValue, applyValue is skipped too.
                this.updateOutValue((Out) converted, false);
                this.convertedValue = (Out) converted;
                if (reset) {
                    this.setModified(false);
                }
            } else {
                // A null converter and a converter returning null both end here, leaving outValue,
                // convertedValue and modified as they were.
                Logger.error(this.getClass().getSimpleName() + " setIn was called,"
                        + " however got null value from inputOutputCellConverter," + " which is null:" + (this.getInputOutputCellConverter() == null));
            }
        } else {
            throw new IllegalStateException("contentType is not set, please set the value first");
        }
    }

    public void setInputOutputCellConverter(Function2<? super ContentType, ? super In, ? extends Out> converter) {
        this.inputOutputCellConverter = converter;
    }

    public final void setModified(boolean value) {
        if (this.modified != value) {
            this.modified = value;
        }

    }

    @Override
    public void setOnModifiedListener(Function3<? super ContentType, ? super IEditCell<In, Out>, ? super Out, Unit> listener) {
        this.onModifiedListener = listener;
    }

    public final void setTitleParser(Function2<? super ContentType, ? super StringGrabber, String> parser) {
        // Unlike setContentType, a new parser is applied at once with the current contentType,
        // even before layout; a null or identical parser leaves the title unchanged.
        if (!Intrinsics.areEqual(this.titleParser, parser)) {
            this.titleParser = parser;
            if (parser != null) {
                this.setTitle(parser.invoke(this.contentType, this.getStringGrabber()));
            }
        }

    }

    public abstract void setTitle(String title);

    /**
     * Called by updateOutValue only when the value changed, before any listener runs.
     */
    public abstract void applyValue(Out value);

    @Override
    public abstract void setAllowModify(boolean allow);

    public static final class Companion {
        public final Lazy<LinearLayout.LayoutParams> getDefaultLayoutParams() {
            return EditCellAbs.access$getDefaultLayoutParams$cp();
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }


    public static final class ContextStringGrabber implements StringGrabber {

        public final Context context;

        public ContextStringGrabber(Context context) {

            this.context = context;
        }

        @Override
        public String getString(int resId, Object... args) {
            // Passes a copy of the varargs array to Context.getString as the format arguments.
            return this.context.getString(resId, Arrays.copyOf(args, args.length));
        }
}
}
