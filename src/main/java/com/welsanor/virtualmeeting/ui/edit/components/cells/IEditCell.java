/*
 * Contract for edit cells that take input In and report Out: callers toggle editability and
 * register a listener receiving content type, cell and new value.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import com.welsanor.virtualmeeting.ui.ContentType;

import kotlin.jvm.functions.Function3;
import kotlin.Unit;

public interface IEditCell<In, Out> {

    enum Mode {
        CREATE,
        EDIT,
        VIEW,
        INVALID,
        ;
    }

    void setAllowModify(boolean value);

    void setOnModifiedListener(Function3<? super ContentType, ? super IEditCell<In, Out>, ? super Out, Unit> value);
}
