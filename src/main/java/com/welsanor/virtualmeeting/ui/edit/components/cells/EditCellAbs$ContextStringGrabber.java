package com.welsanor.virtualmeeting.ui.edit.components.cells;

import android.content.Context;

import java.util.Arrays;

import unnamed.StringGrabber;

public final class EditCellAbs$ContextStringGrabber implements StringGrabber {

    public final Context context;

    public EditCellAbs$ContextStringGrabber(Context context) {

        this.context = context;
    }

    @Override
    public String getString(int resId, Object... args) {
        // The arguments are passed on as format arguments for the string resource.
        String s = this.context.getString(resId, Arrays.copyOf(args, args.length));
        return s;
    }
}
