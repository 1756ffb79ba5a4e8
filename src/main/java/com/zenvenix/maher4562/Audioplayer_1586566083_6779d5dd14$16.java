package com.zenvenix.maher4562;

final class Audioplayer_1586566083_6779d5dd14$16
    implements TrackInfoLoader.TrackInfoListener {

    final AudioItem item;

    Audioplayer_1586566083_6779d5dd14$16(Audioplayer_1586566083_6779d5dd14 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Passes on the item this listener was built for, together with the info.
        Audioplayer_1586566083_6779d5dd14.access$3300(owner, item, info);
    }

    /**
     * Only codes -3 and -1 keep their message. Any other code leaves trackInfoError unchanged.
     */
    @Override
    public final void onError(String exMsg, int exCode) {
        // Only keep the message for error codes -3 and -1
        if (exCode == -3 || exCode == -1) {
            owner.trackInfoError = exMsg;
        }
    }

    final Audioplayer_1586566083_6779d5dd14 owner;
}
