/*
 * A Runnable that replaces the "getting track info" dialog with the track info dialog, filled from
 * the playlist item alone: its title and description, with artist, album, year and stream fields
 * blank.
 */
package com.cyrevik.Al_Shatri;

final class ShowItemTrackInfo
    implements Runnable
{

    final Audio23562 activity;
    final AudioItem item;

    ShowItemTrackInfo(Audio23562 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio23562.DIALOG_GETTING_TRACK_INFO);
        // Any pending lookup and its item are cleared before the fields are filled, so the dialog
        // shows only this item's values.
        Audio23562.clearInfoTask(activity);
        Audio23562.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio23562.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio23562.DIALOG_TRACK_INFO);
    }
}
