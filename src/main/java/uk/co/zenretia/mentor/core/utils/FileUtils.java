/*
 * Helpers for files on disk and their display: delete and folderSize walk a directory tree by
 * recursion, fileSizeString turns a byte count into a localized size label, fileToBytesArray loads
 * a whole file into memory, and getMimeType passes the path on to CommonUtils.
 */
package uk.co.zenretia.mentor.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import uk.co.zenretia.mentor.core.R;

/**
 * File helpers: recursive delete and size, reading a whole file, readable sizes and MIME types.
 */
public class FileUtils {
    public static void delete(File file) {
        // Children go first because File.delete cannot remove a directory that is not empty;
        // listFiles gives null for a plain file, which then goes straight to its own delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static long folderSize(File folder) {
        if (folder.isFile()) {
            return folder.length();
        }
        long size = 0;
        File[] children = folder.listFiles();
        // A folder whose listing fails, so that listFiles returns null, adds nothing to the total.
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    /**
     * A size in KB, MB or GB. Zero is exactly "0 " followed by the KB unit, which settings
     * compares with.
     */
    public static String fileSizeString(Context context, long bytes) {
        if (bytes <= 0) {
            return "0 " + context.getString(R.string.kb);
        }
        // Example: 1536 bytes is 1.5 KB; 5,242,880 bytes is 5120 KB, too big for the KB branch, so
        // it shows as 5 MB.
        double kb = bytes / 1024.0;
        DecimalFormat format = new DecimalFormat("#,##0.#");
        if (kb < 1024) {
            return format.format(kb) + " " + context.getString(R.string.kb);
        }
        if (kb < 1024 * 1024) {
            return format.format(kb / 1024) + " " + context.getString(R.string.mb);
        }
        return format.format(kb / (1024 * 1024)) + " " + context.getString(R.string.gb);
    }

    public static byte[] fileToBytesArray(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                // read may return fewer bytes than asked, so the loop carries on from the offset
                // reached; -1 ends it early.
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }
        return bytes;
    }

    public static String getMimeType(String path) {
        return CommonUtils.getMimeType(path);
    }
}
