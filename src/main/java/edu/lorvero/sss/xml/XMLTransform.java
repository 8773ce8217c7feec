package edu.lorvero.sss.xml;

/**
 * Makes any string safe to hold as XML text, and back. XML 1.0 cannot carry most control
 * characters, and a parser turns a carriage return into a line feed, so these and the escape
 * character itself are written as a backslash and four hex digits: "a\rb" becomes "a\000Db".
 */
public class XMLTransform {

    private XMLTransform() {}

    public static String encode(String text) {
        if (text == null) return null;
        StringBuilder buff = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '\r' || (c < 0x20 && c != '\t' && c != '\n') || c == 0xFFFE || c == 0xFFFF)
                buff.append(String.format("\\%04X", (int) c));
            else
                buff.append(c);
        }
        return buff.toString();
    }

    public static String decode(String text) {
        if (text == null) return null;
        StringBuilder buff = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 <= text.length()) {
                buff.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                buff.append(c);
            }
        }
        return buff.toString();
    }
}
