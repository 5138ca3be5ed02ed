/*
 * Checks update metadata, hashes a downloaded stream with SHA-256 and compares version codes,
 * using only the JDK. usable screens the offered metadata, matches checks a download against its
 * digest, and isNewer compares codes.
 */
package net.zalrivo.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Pure version checks for in-app updates, kept Android-free so they run on the
 * JVM.
 */
final class AppVersion {
    private AppVersion() {
    }

    /**
     * Whether an update-info document is usable enough to act on: a positive
     * code, a name, an https URL and a SHA-256 hex digest.
     */
    static boolean usable(int code, String name, String url, String sha256) {
        if (code <= 0 || name == null || name.trim().isEmpty()) return false;
        if (url == null || !url.startsWith("https://")) return false;
        // Case is ignored: a 64-character uppercase hex digest passes, but 63 characters or a
        // non-hex letter fails.
        return sha256 != null && sha256.toLowerCase(Locale.US).matches("[0-9a-f]{64}");
    }

    /**
     * SHA-256 of a stream, lowercase hex.
     */
    static String sha256Hex(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[65536];
        int read;
        // Reads to the end of the stream and leaves closing it to the caller.
        while ((read = in.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) {
            out.append(String.format(Locale.US, "%02x", b));
        }
        return out.toString();
    }

    static boolean matches(InputStream in, String expectedSha256) throws IOException {
        if (expectedSha256 == null) return false;
        // The expected digest is trimmed and compared ignoring case, so an uppercase digest with a
        // trailing space still matches the lowercase hex.
        return sha256Hex(in).equalsIgnoreCase(expectedSha256.trim());
    }

    /**
     * Whether {@code offered} is newer than the installed version. Equal or
     * older is no update.
     */
    static boolean isNewer(int installed, int offered) {
        // Strictly greater, so an offered 8 against an installed 8 is not an update.
        return offered > installed;
    }
}
