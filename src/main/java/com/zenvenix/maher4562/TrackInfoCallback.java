/*
 * Receives the TrackInfoResult of a track info lookup through onResult.
 */
package com.zenvenix.maher4562;

public interface TrackInfoCallback {
    void onResult(TrackInfoResult result);
}
