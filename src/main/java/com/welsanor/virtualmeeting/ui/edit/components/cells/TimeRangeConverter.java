/*
 * Default converter for EditCellDateTime: convert reads a meeting's start and stop dates into a
 * pair, invoke boxes it through TimeRangeUtils.box, and one shared INSTANCE serves all cells.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;

import java.util.Date;

import kotlin.Pair;

import unnamed.TimeRangeUtils;
import kotlin.jvm.functions.Function2;

/**
 * Converts a meeting's start and stop time into the value of {@link EditCellDateTime}.
 */
public final class TimeRangeConverter implements Function2<ContentType, VirtualMeeting, TimeRangeUtils> {

    public final Pair<? extends Date, ? extends Date> convert(ContentType type, VirtualMeeting meeting) {
        // Any content type other than TIME throws IllegalStateException, so a cell using this
        // converter must be set up for TIME.
        if (type != ContentType.TIME) {
            throw new IllegalStateException("EditCellDateTime is for ContentType.TIME type only");
        }

        return TimeRangeUtils.create(meeting.getStartTimeDate(), meeting.getStopTimeDate());
    }

    @Override
    public TimeRangeUtils invoke(ContentType type, VirtualMeeting meeting) {
        return TimeRangeUtils.box(convert(type, meeting));
    }

    public static final TimeRangeConverter INSTANCE = new TimeRangeConverter();
}
