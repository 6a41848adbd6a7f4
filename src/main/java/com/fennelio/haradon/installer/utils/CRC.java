package com.fennelio.haradon.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class CRC {
    /**
     * Calculates checksum for specific file
     * @return  CRC32 file checksum
     * */
    public static long calcChecksum(String filename) {
        // Any IOException, including a missing file, yields 0 instead of throwing.
        try {
            CheckedInputStream check = new CheckedInputStream(new FileInputStream(filename), new CRC32());
            // Reading to end of stream in 128-byte chunks feeds the whole file through the CRC32.
            byte[] tmp = new byte[128];
            while (true)
                if (check.read(tmp) < 0) break;

            long checksum = check.getChecksum().getValue();
            check.close();
            return checksum;
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Method for checking CRC32 checksum validator for downloaded file
     * @param filename
     *        Filename of downloaded file
     * @param original
     *        Original checksum which is valid for specific file
     */
    public static boolean isValidChecksum(String filename, long original) {
        long checksum = calcChecksum(filename);
        // A mismatching file is deleted, so a failed check cannot be retried on the same file.
        if (checksum != original) {
            // delete file, cause that's invalid
            new File(filename).delete();
        }

        return checksum == original;
    }
}
