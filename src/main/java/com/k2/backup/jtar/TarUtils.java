package com.k2.backup.jtar;

import java.io.File;

public class TarUtils {
    /**
     * Calculate tar file length based on input file/directory.
     *
     * @param path tar file path.
     * @return Tar file length.
     */
    public static long calculateTarSize(File path) {
        // Adds the two end-of-archive blocks.
        return tarSize(path) + TarConstants.EOF_BLOCK;
    }

    /**
     * Calculate values length.
     *
     * @param f The given file.
     * @return Tar archive length.
     */
    private static long tarSize(File f){
        long size = 0;
        if (f.isFile()) {
            size += entrySize(f.length());
        } else {
            File[] subFiles = f.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (File file : subFiles) {
                    if (file.isFile()) {
                        size += entrySize(file.length());
                    } else {
                        size += tarSize(file);
                    }
                }
            } else {
                size = TarConstants.DATA_BLOCK;
            }
        }
        return size;
    }

    /**
     * Calculate the size of a tar entry, header included, padded to full blocks.
     *
     * @param fileSize file length.
     * @return data block entry size.
     */
    private static long entrySize(long fileSize){
        long size = 0;
        size += TarConstants.HEADER_BLOCK;
        size += fileSize;
        long extra = size % TarConstants.DATA_BLOCK;
        if (extra > 0) {
            size += (TarConstants.DATA_BLOCK - extra);
        }
        return size;
    }

    /**
     * Remove the specified character from both ends.
     *
     * @param arg   source string.
     * @param strip specified character.
     * @return the trimmed string.
     */
    public static String trim(String arg, char strip){
        StringBuffer trimmed = new StringBuffer(arg);

        while (trimmed.length() > 0 && trimmed.charAt(0) == strip){
            trimmed.deleteCharAt(0);
        }

        for (int i = trimmed.length() - 1; i >= 0; --i){
            if(trimmed.charAt(i) == strip){
                trimmed.deleteCharAt(i);
            }else{
                break;
            }
        }

        return trimmed.toString();
    }
}
