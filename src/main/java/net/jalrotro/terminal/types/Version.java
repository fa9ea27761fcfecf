package net.jalrotro.terminal.types;

/**
 * A dotted version such as 0.9.11, compared part by part as numbers; a missing part counts as 0.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String s) {
        String[] t = s.trim().split("\\.");
        parts = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            parts[i] = Integer.parseInt(t[i]);
        }
    }

    @Override
    public int compareTo(Version o) {
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
