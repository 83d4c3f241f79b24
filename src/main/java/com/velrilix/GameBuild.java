/*
 * Hashes a file's whole contents with SHA-1 in 64 KiB reads and returns the digest as 40
 * lower-case hex characters. A missing algorithm is turned into an IOException, so callers handle
 * a single exception type.
 */
package com.velrilix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Identifies the build of the game's files. */
final class GameBuild {
    private GameBuild() {}

    /** Lower-case hex SHA-1 of a file. */
    static String sha1(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; )
                md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // The & 0xff stops negative bytes from sign-extending, so each byte gives exactly two hex
        // digits.
        for (byte b : md.digest())
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
