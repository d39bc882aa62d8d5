package com.welsanor.virtualmeeting.ui.edit.components.cells;

import com.welsanor.virtualmeeting.ui.ContentType;

import unnamed.oz1;
import unnamed.wi5;

public interface IEditCell<In, Out> {

    enum Mode {
        CREATE,
        EDIT,
        VIEW,
        INVALID,
        ;
    }

    void setAllowModify(boolean value);

    /**
     * The listener receives the content type, the cell and its new Out value.
     */
    void setOnModifiedListener(oz1<? super ContentType, ? super IEditCell<In, Out>, ? super Out, wi5> value);
}
