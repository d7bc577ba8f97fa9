/*
 * A Runnable for a failed lookup that removes the progress dialog and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.cyrevik.Al_Shatri;

import android.widget.Toast;

final class ShowTrackInfoFailure
    implements Runnable
{

    final Audio23562 activity;

    ShowTrackInfoFailure(Audio23562 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio23562.DIALOG_GETTING_TRACK_INFO);
        // No track-info field is changed here.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
