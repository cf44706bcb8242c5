package com.prinetra.pj;

import java.nio.charset.Charset;

/**
 * A track's album, artist and genre as its ID3v1 tag gives them.
 */
final class TrackInfo {

    /** ID3v1 text is Latin-1. */
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1"); //$NON-NLS-1$

    /** The tag is the last 128 bytes of the file. */
    private static final int TAG_SIZE = 128;

    final String album;
    final String artist;
    final String genre;

    private TrackInfo(String album, String artist, String genre) {
        this.album = album;
        this.artist = artist;
        this.genre = genre;
    }

    /**
     * Reads the ID3v1 tag: "TAG", then title 30, artist 30, album 30, year 4 and comment 30 bytes,
     * and the genre's index in one byte.
     *
     * @param bytes
     * The last bytes of the file; the tag is read from the last 128 of them
     * @param genres
     * The ID3v1 genre names by index; an index past them gives an empty genre
     *
     * @return the tag's info, or <code>null</code> when the bytes end in no tag
     */
    static TrackInfo parse(byte[] bytes, String[] genres) {
        // Fewer than 128 bytes means no tag; e.g. 200 bytes put the tag at offset 72.
        int start = bytes.length - TAG_SIZE;
        if (start < 0 || !"TAG".equals(new String(bytes, start, 3, ISO_8859_1))) { //$NON-NLS-1$
            return null;
        }
        // the genre byte is unsigned, 255 meaning none
        int genreIndex = bytes[start + 127] & 0xFF;
        // After "TAG" (3) and title (30), artist starts at 33 and album at 63; the constructor
        // takes album first.
        return new TrackInfo(text(bytes, start + 63), text(bytes, start + 33),
            genreIndex < genres.length ? genres[genreIndex] : ""); //$NON-NLS-1$
    }

    /** Reads a 30-byte text field up to its first NUL, without surrounding spaces. */
    private static String text(byte[] bytes, int offset) {
        // Bytes above 127 decode as Latin-1 letters, never as replacement characters.
        String text = new String(bytes, offset, 30, ISO_8859_1);
        int end = text.indexOf('\0');
        // E.g. "Abba" followed by NULs gives "Abba"; a space-padded field is trimmed.
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
