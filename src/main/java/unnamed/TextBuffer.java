/*
 * Growable char array for the game's text, with a length kept apart from its capacity. setCharAt
 * writes into capacity without moving the length, and setLength moves only the length, so
 * characters written past the end show once the length reaches them. StringTable.format and
 * formatWith append single characters in this way.
 */
package unnamed;

// the game's mutable text: setCharAt may write at or past the length, setLength keeps what is there
public final class TextBuffer {

    private char[] chars;
    private int length;

    public TextBuffer(int capacity) {
        // A capacity of 0 or less becomes 16, so even an empty buffer can grow by doubling.
        chars = new char[capacity > 0 ? capacity : 16];
    }

    public TextBuffer(String s) {
        this(s.length() + 16);
        append(s);
    }

    private void ensure(int n) {
        if (n > chars.length) {
            // Grows to at least twice the old size, so 16 characters that need 17 become 32 and
            // single appends rarely copy.
            char[] bigger = new char[Math.max(n, chars.length * 2)];
            System.arraycopy(chars, 0, bigger, 0, chars.length);
            chars = bigger;
        }
    }

    public int length() {
        return length;
    }

    public char charAt(int i) {
        return chars[i];
    }

    public void setCharAt(int i, char c) {
        ensure(i + 1);
        chars[i] = c;
    }

    public void setLength(int n) {
        ensure(n);
        length = n;
    }

    public TextBuffer append(String s) {
        int n = s.length();
        ensure(length + n);
        s.getChars(0, n, chars, length);
        length += n;
        return this;
    }

    public TextBuffer append(TextBuffer t) {
        int n = t.length;
        ensure(length + n);
        System.arraycopy(t.chars, 0, chars, length, n);
        length += n;
        return this;
    }

    public TextBuffer append(int value) {
        return append(String.valueOf(value));
    }

    // a new text: this one with each %0 replaced by arg
    public TextBuffer formatWith(TextBuffer arg) {
        // Only %0 is replaced and any other % is copied; the template itself keeps its %0.
        TextBuffer result = new TextBuffer(length + arg.length);
        for (int i = 0; i < length; i++) {
            if (chars[i] == '%' && i + 1 < length && chars[i + 1] == '0') {
                result.append(arg);
                i++;
            } else {
                result.setCharAt(result.length, chars[i]);
                result.length++;
            }
        }
        return result;
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
