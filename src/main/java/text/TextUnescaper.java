/*
 * Walks the text once, copying each character as it is, or after a backslash the character that
 * the escape stands for.
 */
package text;

/** Turns the escapes Gson writes in JSON text (\\uXXXX, \\", \\\\, \\n, ...) back into characters. */
public class TextUnescaper {
    public static String unescape(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash at the very end has nothing after it and is copied as it is.
            if (c != '\\' || i + 1 >= text.length()) { out.append(c); continue; }
            char n = text.charAt(++i);
            switch (n) {
                case 'u':
                    if (i + 4 < text.length()) {
                        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        out.append("\\u");
                    }
                    break;
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                default: out.append(n);
            }
        }
        return out.toString();
    }
}
