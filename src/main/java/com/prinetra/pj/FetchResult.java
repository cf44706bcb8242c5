package com.prinetra.pj;

/**
 * The outcome of one {@link Fetcher} request.
 */
final class FetchResult {

    /** The HTTP response code, or 0 when no response came. */
    final int code;

    /** The last bytes of the body; <code>null</code> when the fetch failed or the body was empty. */
    final byte[] bytes;

    /** Whether a response below 400 came; an empty body still succeeds. */
    final boolean succeeded;

    /**
     * A result may have succeeded and still hold null bytes, so check bytes before parsing.
     */
    FetchResult(int code, byte[] bytes, boolean succeeded) {
        this.code = code;
        this.bytes = bytes;
        this.succeeded = succeeded;
    }
}
