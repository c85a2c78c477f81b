package unnamed;

/**
 * A mutable string. setCharAt may write at or past the current length; setLength then sets it.
 */
public final class Text {

    private char[] chars;
    private int length;

    public Text(String s) {
        chars = s.toCharArray();
        length = chars.length;
    }

    public Text(int capacity) {
        // Starts with length 0; the capacity is only the array's first size.
        chars = new char[capacity];
    }

    private void ensure(int capacity) {
        if(capacity > chars.length) {
            // At least doubles, so repeated appends copy rarely: 10 chars needing 11 become 20.
            char[] grown = new char[Math.max(capacity, chars.length << 1)];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }

    public final Text append(String s) {
        ensure(length + s.length());
        s.getChars(0, s.length(), chars, length);
        length += s.length();
        return this;
    }

    public final Text append(Text t) {
        ensure(length + t.length);
        System.arraycopy(t.chars, 0, chars, length, t.length);
        length += t.length;
        return this;
    }

    public final Text append(int n) {
        return append(String.valueOf(n));
    }

    public final void setCharAt(int index, char c) {
        // Length is left as it was; call setLength after writing past it.
        ensure(index + 1);
        chars[index] = c;
    }

    public final void setLength(int n) {
        ensure(n);
        // Chars past the old length keep whatever the array held, '\0' where never written.
        length = n;
    }

    public final int length() {
        return length;
    }

    /**
     * A new Text of this one followed by s.
     */
    public final Text concat(String s) {
        return new Text(length + s.length()).append(this).append(s);
    }

    /**
     * A new Text of this template with each "%" replaced by the next of parts.
     */
    public final Text format(Text[] parts) {
        Text out = new Text(length + 16);
        int next = 0;
        for(int i = 0; i < length; i++) {
            // A "%" with no part left is copied as is, and parts past the last "%" are unused.
            if(chars[i] == '%' && next < parts.length) {
                out.append(parts[next++]);
            } else {
                out.append(String.valueOf(chars[i]));
            }
        }
        return out;
    }

    public final String toString() {
        return new String(chars, 0, length);
    }
}
