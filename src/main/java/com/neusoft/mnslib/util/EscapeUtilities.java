package com.neusoft.mnslib.util;

/**
 * Utility class for unescaping HTML entities.
 *
 */
public final class EscapeUtilities {
    /**
     * Parallel to values: the same index gives an entity name and its character code.
     */
    private static final String[] names = new String[]{"quot", "amp", "lt", "gt", "apos"};
    private static final int[] values = new int[]{34, 38, 60, 62, 39};

    private static int getValue(final String name) {
        for (int q = 0; q < names.length; q++) {
            if (names[q].equals(name)) {
                return values[q];
            }
        }
        // -1 marks an unknown name, and unescape() keeps such entities unchanged.
        return -1;
    }

    /**
     * Unescapes a HTML escaped text<br>
     * Supports the named entities quot, amp, lt, gt and apos. Also supports
     * decimal and hexadecimal numeric escapes.
     * 
     * @param str
     *            The text to unescape
     * @return the unescaped text
     */
    public static String unescape(final String str) {
        if (str != null) {
            StringBuffer buf = new StringBuffer(str.length());
            for (int q = 0; q < str.length(); ++q) {
                char ch = str.charAt(q);
                if (ch == '&') {
                    // An '&' with no later ';' is copied as a plain character, and scanning goes
                    // on from the next character.
                    int n = str.indexOf(';', q + 1);
                    if (n == -1) {
                        buf.append(ch);
                    } else {
                        // May be empty for "&;", which then matches no name and is kept.
                        String s = str.substring(q + 1, n);
                        int i;
                        // "&#;" is too short for a numeric escape, so it falls through to the name
                        // lookup and is kept as-is.
                        if (s.length() > 1 && s.charAt(0) == '#') {
                            char ss = s.charAt(1);
                            try {
                                if (ss == 'x' || ss == 'X') {
                                    // "&#x41;" and "&#65;" both give 65, the character 'A'.
                                    i = Integer.valueOf(s.substring(2), 16);
                                } else {
                                    i = Integer.parseInt(s.substring(1));
                                }
                            } catch (NumberFormatException e) {
                                // malformed numeric escape is kept as-is
                                i = -1;
                            }
                        } else {
                            i = getValue(s);
                        }
                        if (i == -1) {
                            buf.append('&');
                            buf.append(s);
                            buf.append(';');
                        } else {
                            // The cast keeps only the low 16 bits, so "&#65601;" also yields 'A'.
                            buf.append((char) i);
                        }
                        // Skips to the ';'. The loop increment then moves past it. Output is not
                        // rescanned, so "&amp;lt;" becomes "&lt;".
                        q = n;
                    }
                } else {
                    buf.append(ch);
                }
            }
            return buf.toString();
        }
        // Null in gives null out.
        return null;
    }
}
