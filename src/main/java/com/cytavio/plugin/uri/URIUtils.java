package com.cytavio.plugin.uri;

import java.nio.charset.StandardCharsets;

public class URIUtils {

    /**
     * Keeps each character found in allowed. Any other becomes its UTF-8 bytes, each as '%' and
     * two upper-case hex digits, so "Zoë" gives "Zo%C3%AB".
     */
    public static String normalize(String s, String allowed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            int n = Character.charCount(c);
            if (allowed.indexOf(c) >= 0)
                sb.appendCodePoint(c);
            else
                for (byte b : s.substring(i, i + n).getBytes(StandardCharsets.UTF_8))
                    sb.append(String.format("%%%02X", b & 0xff));
            i += n;
        }
        return sb.toString();
    }
}
