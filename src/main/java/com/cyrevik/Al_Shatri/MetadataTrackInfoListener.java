/*
 * Receives the metadata of one AudioItem. It removes the waiting dialog and calls clearInfoTask.
 * It copies the item's title and description and the metadata's artist, album and year into the
 * activity's track-info fields, then shows the track-info dialog.
 */
package com.cyrevik.Al_Shatri;

final class MetadataTrackInfoListener
    implements TrackMetadataListener
{

    final Audio23562 activity;
    final AudioItem item;

    MetadataTrackInfoListener(Audio23562 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataObtained(TrackMetadata metadata)
    {
        activity.removeDialog(Audio23562.DIALOG_GETTING_TRACK_INFO);
        Audio23562.clearInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio23562.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio23562.clearTrackInfoItem(activity);
        activity.showDialog(Audio23562.DIALOG_TRACK_INFO);
    }
}
