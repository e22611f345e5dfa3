package java.lang;

/**
 * Stand-in for Java SE's StringBuilder, which CLDC 1.1 does not have: javac (-target 8) turns every
 * string concatenation into StringBuilder calls, so the game needs it on the compile path. It works
 * through CLDC's StringBuffer; at run time the host's own StringBuilder is loaded first.
 */
public final class StringBuilder {
    private final StringBuffer buffer = new StringBuffer();

    public StringBuilder() {
    }

    public StringBuilder(String s) {
        buffer.append(s);
    }

    public StringBuilder append(Object o) {
        buffer.append(o);
        return this;
    }

    public StringBuilder append(String s) {
        buffer.append(s);
        return this;
    }

    public StringBuilder append(char[] c) {
        buffer.append(c);
        return this;
    }

    public StringBuilder append(boolean b) {
        buffer.append(b);
        return this;
    }

    public StringBuilder append(char c) {
        buffer.append(c);
        return this;
    }

    public StringBuilder append(int i) {
        buffer.append(i);
        return this;
    }

    public StringBuilder append(long l) {
        buffer.append(l);
        return this;
    }

    public StringBuilder append(float f) {
        buffer.append(f);
        return this;
    }

    public StringBuilder append(double d) {
        buffer.append(d);
        return this;
    }

    public String toString() {
        return buffer.toString();
    }
}
