package com.prinetra.pj;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the end of a file, where its ID3v1 tag is, on a background thread.
 */
final class Fetcher {

    /** The ID3v1 tag is the last 128 bytes of the file. */
    private static final int TAIL_SIZE = 128;

    /**
     * Receives the outcome of a fetch on the fetching thread.
     */
    interface FetchCallback {

        /** Called once for every fetch, after any message. */
        void onResult(FetchResult fetchResult);

        /**
         * Called before the result when the fetch went wrong.
         *
         * @param code
         * -1 for an I/O failure, -2 for an empty body, -3 for an HTTP error code
         */
        void onMessage(String message, int code);
    }

    private final String url;

    Fetcher(String url) {
        this.url = url;
    }

    /**
     * Starts the fetch on its own thread; the callback is called on that thread.
     */
    void fetch(final FetchCallback callback) {
        // onResult runs on the new thread, not the caller's; any UI work must be posted back by
        // the callback.
        new Thread(() -> callback.onResult(get(callback)), "Fetcher").start(); //$NON-NLS-1$
    }

    /** Requests the last bytes of the file and keeps the last 128 of whatever body comes. */
    private FetchResult get(FetchCallback callback) {
        // Stays 0 when the connection fails before a response code is read.
        int code = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // a server may ignore the range and send the whole file
            connection.setRequestProperty("Range", "bytes=-" + TAIL_SIZE); //$NON-NLS-1$ //$NON-NLS-2$
            code = connection.getResponseCode();
            // Codes below 400 go on: 206 for the range, or 200 when the whole file is sent.
            if (code >= 400) {
                callback.onMessage(connection.getResponseMessage(), -3);
                return new FetchResult(code, null, false);
            }
            byte[] tail = new byte[0];
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // the new tail is the end of the old one followed by the end of the buffer
                    int size = Math.min(TAIL_SIZE, tail.length + count);
                    // Example: with a 100-byte tail and 50 new bytes, size is 128 and fromBuffer
                    // 50, so the last 78 old bytes are kept before the 50 new ones.
                    int fromBuffer = Math.min(count, size);
                    byte[] next = new byte[size];
                    // With a full 8192-byte read, fromBuffer is 128 and nothing of the old tail is
                    // kept.
                    System.arraycopy(tail, tail.length - (size - fromBuffer), next, 0, size - fromBuffer);
                    System.arraycopy(buffer, count - fromBuffer, next, size - fromBuffer, fromBuffer);
                    tail = next;
                }
            } finally {
                in.close();
            }
            // An empty body is reported but still counts as success, with null bytes.
            if (tail.length == 0) {
                callback.onMessage("Empty body", -2); //$NON-NLS-1$
                return new FetchResult(code, null, true);
            }
            return new FetchResult(code, tail, true);
        } catch (IOException e) {
            // The message may be null when the exception carries none.
            callback.onMessage(e.getMessage(), -1);
            return new FetchResult(code, null, false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
