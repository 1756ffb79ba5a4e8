package com.zenvenix.maher4562;

/**
 * Displays the track details of the item in a dialog without any extra
 * information.
 *
 */
final class Audioplayer_1586566083_6779d5dd14$18 implements Runnable {
    Audioplayer_1586566083_6779d5dd14$18(Audioplayer_1586566083_6779d5dd14 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the result callback.
        owner.removeDialog(3);
        Audioplayer_1586566083_6779d5dd14.access$5300(owner);
        Audioplayer_1586566083_6779d5dd14.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Every extra field is blanked so nothing from an earlier track shows. Only the title and
        // description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;

        // Display in a popup
        Audioplayer_1586566083_6779d5dd14.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1586566083_6779d5dd14 owner;
    final AudioItem item;
}
