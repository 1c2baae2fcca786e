/*
 * Stand-in for the app's remote API (see maps/api.md section 1): the request signature, rebuilt exactly as
 * ApiClient.composeToken / buildToken make it, and the guest identity hard-coded in ApiClient.
 */
package apistub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class Signing {

    static final String GUEST_EMAIL = "api-guest-user@health-records.example";
    static final String GUEST_PASSWORD = sha512Hex("ir8Cr7K5");
    static final long GUEST_CREATION_DATE = 1507927954L;

    private Signing() {}

    /** AppUtils.sha512Hex: SHA-512 over the Latin-1 bytes, lowercase hex. */
    static String sha512Hex(String s) {
        return hex(hash("SHA-512", s));
    }

    static String md5Hex(String s) {
        return hex(hash("MD5", s));
    }

    /**
     * The last URL segment the client sends:
     * base64(sha512(METHOD ":" base "/" email "/" ts "<" md5hex(creationDate) ">" password)),
     * padded, with '/' and '+' both turned into '-'. base is "https://host/0.0/res" or
     * "https://host/src/0.0/name".
     */
    static String digest(String method, String base, String email, String ts, String password, long creationDate) {
        String input = method + ":" + base + "/" + email + "/" + ts
                + "<" + md5Hex(Long.toString(creationDate)) + ">" + password;
        return normalize(Base64.getEncoder().encodeToString(hash("SHA-512", input)));
    }

    /** The client's lossy character mapping, applied to both sides before comparing. */
    static String normalize(String digest) {
        return digest.replace('/', '-').replace('+', '-');
    }

    static boolean same(String expected, String received) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.ISO_8859_1),
                normalize(received).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] hash(String algorithm, String s) {
        try {
            // Like the client: one byte per char, characters outside Latin-1 become '?'.
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return out.toString();
    }
}
