package com.zenvenix.maher4562;

/**
 * Displays track details in a dialog.
 *
 */
final class Audioplayer_1586566083_6779d5dd14$17 implements TrackInfoCallback {
    Audioplayer_1586566083_6779d5dd14$17(Audioplayer_1586566083_6779d5dd14 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        // Dialog 3 is removed before dialog 2 is shown with the result.
        owner.removeDialog(3);
        Audioplayer_1586566083_6779d5dd14.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so details of an earlier track do not
        // remain.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;

        // Display in a popup
        Audioplayer_1586566083_6779d5dd14.access$5100(owner);
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        Audioplayer_1586566083_6779d5dd14.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1586566083_6779d5dd14 owner;
    final AudioItem item;
}
