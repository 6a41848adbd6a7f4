/*
 * Checks that CRC computes a file's checksum, keeps the file when the expected value matches,
 * deletes it on a mismatch, and then reports 0 for the missing file.
 */
package com.fennelio.haradon.installer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CRCTest {
    @Rule
    public TemporaryFolder mDossier = new TemporaryFolder();

    @Test
    public void aFileWithTheWrongChecksumIsDeleted() throws Exception {
        File vFichier = mDossier.newFile("a.dat");
        Files.write(vFichier.toPath(), "123456789".getBytes(StandardCharsets.US_ASCII));
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII string 123456789.
        assertEquals(0xCBF43926L, CRC.calcChecksum(vFichier.getPath()));
        assertTrue(CRC.isValidChecksum(vFichier.getPath(), 0xCBF43926L));
        assertTrue(vFichier.exists());
        assertFalse(CRC.isValidChecksum(vFichier.getPath(), 1));
        assertFalse(vFichier.exists());
        // Once the file is gone, calcChecksum yields 0 rather than throwing.
        assertEquals(0, CRC.calcChecksum(vFichier.getPath()));
    }
}
