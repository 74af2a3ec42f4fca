/*
 * Confirm-dialog listener: on the positive choice it reloads the activity's course data with the
 * stored refresh flag.
 */
package com.norvotix.activities;

import app.dialog.ConfirmDialog;

public class DialogCallback implements ConfirmDialog.ChoiceListener {
    public final BaseAuthActivity activity;
    public final boolean refreshCourse;

    public DialogCallback(BaseAuthActivity parentActivity, boolean refreshCourseData) {
        this.refreshCourse = refreshCourseData;
        this.activity = parentActivity;
    }

    @Override
    public boolean onPositive() {
        activity.reloadCourseData(refreshCourse);
        // Both choices return false; the negative choice does nothing else.
        return false;
    }

    @Override
    public boolean onNegative() {
        return false;
    }
}
