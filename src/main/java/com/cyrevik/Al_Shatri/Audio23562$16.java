package com.cyrevik.Al_Shatri;

/**
 * Only error codes -3 and -1 record the URL as lastBadUrl; other codes leave it unchanged.
 */
final class Audio23562$16 implements UrlInfoTask.Listener {
    final Audio23562 this$0;
    final AudioItem val$a;

    Audio23562$16(Audio23562 audio, AudioItem audioitem) {
        this$0 = audio;
        val$a = audioitem;
    }

    @Override
    public final void onUrlError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBadUrl = s;
    }

    @Override
    public final void onStatsObtained(ListenerStats listenerstats)
    {
        Audio23562.access$3300(this$0, val$a, listenerstats);
    }
}
