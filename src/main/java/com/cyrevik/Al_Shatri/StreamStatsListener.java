/*
 * Passes the results of a stream stats lookup to one Audio23562 screen for one AudioItem: stats go
 * to showStreamStats, and a url failing with code -3 or -1 becomes its lastBadUrl.
 */
package com.cyrevik.Al_Shatri;

final class StreamStatsListener implements UrlInfoTask.Listener {
    final Audio23562 activity;
    final AudioItem item;

    StreamStatsListener(Audio23562 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onUrlError(String url, int code)
    {
        // Any other error code leaves lastBadUrl as it was.
        if (code == -3 || code == -1)
            activity.lastBadUrl = url;
    }

    @Override
    public final void onStatsObtained(ListenerStats stats)
    {
        Audio23562.showStreamStats(activity, item, stats);
    }
}
