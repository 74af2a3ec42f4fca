/*
 * Builds strings of a requested length, drawing each character uniformly from a 62-character set
 * with one shared SecureRandom.
 */
package security;

import java.security.SecureRandom;

/**
 * Random strings for one-time values such as sign-in nonces.
 */
public class RandomStrings {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A length of 0 gives an empty string; a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
