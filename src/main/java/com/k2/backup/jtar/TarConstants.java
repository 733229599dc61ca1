package com.k2.backup.jtar;

public class TarConstants {
    public static final int DATA_BLOCK = 512;
    /**
     * Two zero-filled 512-byte blocks mark the end of a tar archive.
     */
    public static final int EOF_BLOCK = 1024;

    /**
     * The length of a header block.
     */
    public static final int HEADER_BLOCK = 512;
}
