package com.zenvenix.maher4562;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag at the end of an audio file on its own thread.  The listener is told of
 * the info, or of an error (-1 unreadable, -2 no tag, -3 no file) followed by no info (null).
 */
public class TrackInfoLoader extends Thread {

    public interface TrackInfoListener {
        void onTrackInfo(TrackInfo info);

        void onError(String message, int code);
    }

    private final String path;
    private final TrackInfoListener listener;

    public TrackInfoLoader(String path, TrackInfoListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        File file = new File(path);
        if (!file.isFile()) {
            listener.onError("No file " + path, -3);
        } else {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // The tag: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1.
                byte[] tag = new byte[128];
                if (in.length() >= tag.length) {
                    in.seek(in.length() - tag.length);
                    in.readFully(tag);
                }
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                    info = new TrackInfo(text(tag, 3, 30), text(tag, 33, 30), text(tag, 63, 30),
                            text(tag, 93, 4), text(tag, 97, 30));
                } else {
                    listener.onError("No tag in " + path, -2);
                }
            } catch (IOException e) {
                listener.onError(e.getMessage(), -1);
            }
        }
        listener.onTrackInfo(info);
    }

    /** A field of the tag, up to its first zero byte, without trailing spaces. */
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0)
            end++;
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
