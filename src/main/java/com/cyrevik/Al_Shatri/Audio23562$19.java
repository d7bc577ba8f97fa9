package com.cyrevik.Al_Shatri;

import android.widget.Toast;

final class Audio23562$19
    implements Runnable
{

    final Audio23562 this$0;

    Audio23562$19(Audio23562 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, and no track-info field is changed here.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
