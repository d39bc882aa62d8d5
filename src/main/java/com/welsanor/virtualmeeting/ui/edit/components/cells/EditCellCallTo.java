/*
 * Edits a call-to choice through an EditCallTo editor placed under a title in a vertical Anko
 * layout. setIn passes the input through callToConverter, which loads the input's call-tos into
 * the editor and takes the editor's current selection as the cell's value. When the editor reports
 * a call-to through onCallToSet, the new CallToData goes through updateOutValue with notification.
 * The converter accessors are overridden to read and write callToConverter, so the base setIn uses
 * it.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import com.welsanor.virtualmeeting.R;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.welsanor.virtualmeeting.ui.ContentType;
import com.welsanor.virtualmeeting.ui.edit.components.EditCallTo;

import org.jetbrains.anko.$$Anko$Factories$CustomViews;
import org.jetbrains.anko._LinearLayout;

import org.jetbrains.anko.internals.AnkoInternals;
import kotlin.jvm.functions.Function2;
import unnamed.CallTo;
import unnamed.CallToData;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import unnamed.Logger;
import unnamed.ViewTintUtils;

public final class EditCellCallTo extends EditCellAbs<CallTo, CallToData> implements EditCallTo.OnCallToSetListener {

    public final AppCompatTextView titleView;

    public final EditCallTo callToEditor;

    public Function2<? super ContentType, ? super CallTo, CallToData> callToConverter;

    public EditCellCallTo(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes, int $mask,
                          DefaultConstructorMarker marker) {
        // Unlike the base, a defaulted defStyleRes becomes VirtualMeetingTheme_Detail_Cell, so
        // constructors without a style still theme the cell with it.
        this(ctx, ($mask & 2) != 0 ? null : attrs, ($mask & 4) != 0 ? 0 : defStyleAttr,
                ($mask & 8) != 0 ? R.style.VirtualMeetingTheme_Detail_Cell : defStyleRes);
    }

    public EditCellCallTo(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Runs first; a contentType from XML only queues its title until layout, because titleView
        // is still null at this point.
        super(ctx, attrs, defStyleAttr, defStyleRes);
        // The editor and the title view are built from ctx, not the theme-wrapped context the base
        // passes to super.
        this.callToEditor = new EditCallTo(ctx, (AttributeSet)null);
        AppCompatTextView title = new AppCompatTextView(ctx, (AttributeSet)null, R.style.VirtualMeetingTheme_Cell_Title);
        // Pixels match getDimension, since it returns a size already in pixels.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                title.getResources().getDimension(R.dimen.default_recycler_view_three_line_primary_text_size));
        ViewTintUtils.setTextColor(title, ContextCompat.getColor(title.getContext(), android.R.color.black));
        title.setLayoutParams(EditCellAbs.Companion.getDefaultLayoutParams().getValue());
        this.titleView = title;
        this.callToConverter = (contentType, callTo) -> convertToCallTo(this, contentType, callTo);
        Function1<Context, _LinearLayout> factory = $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY();
        AnkoInternals ankoContexts = AnkoInternals.INSTANCE;
        // The layout is built from this cell's context, which carries the base theme.
        View layoutView = factory.invoke(ankoContexts.wrapContextIfNeeded(ankoContexts.getContext(this), 0));
        _LinearLayout layout = (_LinearLayout) layoutView;
        // The title is added first, so it sits above the editor in the vertical layout.
        layout.addView(this.titleView);
        layout.addView(this.callToEditor);
        ankoContexts.addView(this, layoutView);
        // Registers this cell so the editor's choices come back through onCallToSet.
        this.callToEditor.setOnCallToSetListener(this);
    }

    public static final CallToData convertToCallTo(EditCellCallTo cell, ContentType contentType, CallTo callTo) {
        // Any other content type throws instead of converting, so this cell works only with
        // CALL_TO.
        if (contentType != ContentType.CALL_TO) {
            String message = cell.getClass().getSimpleName() + " inputOutputCellConverter contentType:" + contentType + " is not " + ContentType.CALL_TO;
            throw new IllegalStateException(message.toString());
        } else {
            EditCallTo editor = cell.callToEditor;
            editor.setCallTos(callTo.getCallTos());
            editor.setOnCallToSetListener(cell);
            // Becomes outValue and convertedValue in the base setIn; a null here is logged there
            // and changes nothing.
            return editor.getCurrentCallTo();
        }
    }

    @Override
    public void setIn(CallTo input, boolean reset) {
        super.setIn(input, reset);
    }

    @Override
    public void onCallToSet(CallToData callTo) {

        Logger.debug("EditCellCallTo -> callTo:" + callTo);
        // Notifying, so a changed choice marks the cell modified and reaches onModifiedListener; a
        // choice equal to outValue does nothing.
        this.updateOutValue(callTo, true);
    }

    public final void setInitialCallTo(CallToData callTo) {
        // Only hands the value to the editor; outValue moves only when the editor reports through
        // onCallToSet or when setIn runs again.
        this.callToEditor.setInitialCallTo(callTo);
    }

    @Override
    public Function2<ContentType, CallTo, CallToData> getInputOutputCellConverter() {
        return (Function2<ContentType, CallTo, CallToData>) this.callToConverter;
    }

    @Override
    public void setInputOutputCellConverter(Function2<? super ContentType, ? super CallTo, ? extends CallToData> converter) {
        this.callToConverter = (Function2<? super ContentType, ? super CallTo, CallToData>) converter;
    }

    @Override
    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    @Override
    public void applyValue(CallToData value) {
    }

    @Override
    public void setAllowModify(boolean allow) {
        // Only the editor is enabled or disabled; the title is unaffected.
        this.callToEditor.setEnabled(allow);
    }

    public EditCellCallTo(Context ctx) {
        // Mask 14 defaults attrs, defStyleAttr and defStyleRes, so the style becomes
        // VirtualMeetingTheme_Detail_Cell.
        this(ctx, (AttributeSet)null, 0, 0, 14, (DefaultConstructorMarker)null);
    }

    public EditCellCallTo(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0, 0, 12, (DefaultConstructorMarker)null);
    }

    public EditCellCallTo(Context ctx, AttributeSet attrs, int defStyleAttr) {
        // Mask 8 defaults only defStyleRes, again to VirtualMeetingTheme_Detail_Cell.
        this(ctx, attrs, defStyleAttr, 0, 8, (DefaultConstructorMarker)null);
    }
}
