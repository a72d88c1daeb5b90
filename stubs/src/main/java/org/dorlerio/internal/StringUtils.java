// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio.internal;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Whether the value matches the glob, where `*` stands for any run of characters and `?` for one, ignoring case. */
    public static boolean matchesGlob(@Nullable String value, @Nullable String glob) {
        if (value == null || glob == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }
}
