package com.cyrevik.Al_Shatri;

final class Audio23562$17
    implements TrackMetadataListener
{

    final Audio23562 this$0;
    final AudioItem val$a;

    Audio23562$17(Audio23562 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    @Override
    public final void onMetadataObtained(TrackMetadata metadata)
    {
        String s;
        this$0.removeDialog(3);
        Audio23562.access$5300(this$0);
        Audio23562 activity = this$0;
        s = val$a.title;
        activity.trackInfoTitle = s;
        Audio23562 target;
        if (metadata != null)
        {
            target = this$0;
            s = metadata.artist;
            target.trackInfoArtist = s;
            target = this$0;
            s = metadata.album;
            target.trackInfoAlbum = s;
            target = this$0;
            s = metadata.year;
            target.trackInfoYear = s;
        } else
        {
            Audio23562 emptied = this$0;
            this$0.trackInfoArtist = "";
            target = emptied;
            emptied.trackInfoAlbum = "";
            emptied.trackInfoYear = "";
        }
        // target is this$0 on both branches, so the Shoutcast field is cleared either way.
        target.trackInfoShoutcast = "";
        target = this$0;
        s = val$a.description;
        target.trackInfoDescription = s;
        Audio23562.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio23562.access$5500(this$0);
        this$0.showDialog(2);
    }
}
