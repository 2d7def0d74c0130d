/*
 * Stand-in for Fabric Loader's version parsing (SemanticVersionImpl / StringVersion), written from
 * CobbleHunt's calls: Version.parse and compareTo as Fabric documents them.
 */
package net.fabricmc.loader.impl;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class VersionParser {
    /** Dot-separated identifiers; the empty string is allowed, as in Fabric. */
    private static final Pattern IDENTIFIERS = Pattern.compile("|[-0-9A-Za-z]+(\\.[-0-9A-Za-z]+)*");
    private static final Pattern NUMERIC = Pattern.compile("0|[1-9][0-9]*");

    private VersionParser() {}

    public static Version parse(String s) throws VersionParsingException {
        if (s == null || s.isEmpty()) throw new VersionParsingException("Version must be a non-empty string!");
        try {
            return new Semantic(s);
        } catch (VersionParsingException notSemantic) {
            return new Str(s);
        }
    }

    /** a.b.c[-prerelease][+build] */
    public static final class Semantic implements SemanticVersion {
        private final int[] parts;
        private final String pre;
        private final String build;

        public Semantic(String s) throws VersionParsingException {
            if (s == null || s.isEmpty()) throw new VersionParsingException("Version must be a non-empty string!");
            String rest = s;
            int plus = rest.indexOf('+');
            build = plus >= 0 ? rest.substring(plus + 1) : null;
            if (plus >= 0) rest = rest.substring(0, plus);
            int dash = rest.indexOf('-');
            pre = dash >= 0 ? rest.substring(dash + 1) : null;
            if (dash >= 0) rest = rest.substring(0, dash);
            if (pre != null && !IDENTIFIERS.matcher(pre).matches()) throw new VersionParsingException("Invalid prerelease string '" + pre + "'!");
            if (rest.startsWith(".") || rest.endsWith(".")) throw new VersionParsingException("Version has a leading or trailing dot: " + s);
            String[] split = rest.split("\\.");
            if (split.length == 0 || rest.isEmpty()) throw new VersionParsingException("Did not provide version numbers!");
            parts = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                String part = split[i];
                if (part.trim().isEmpty()) throw new VersionParsingException("Missing version number component!");
                int value;
                try {
                    value = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    throw new VersionParsingException("Could not parse version number component '" + part + "'!");
                }
                if (value < 0) throw new VersionParsingException("Negative version number component '" + part + "'!");
                parts[i] = value;
            }
            if (build != null && !IDENTIFIERS.matcher(build).matches()) throw new VersionParsingException("Invalid build string '" + build + "'!");
        }

        @Override public int getVersionComponentCount() { return parts.length; }
        /**
         * A negative position gives 0 here, while Fabric's semantic version throws for a negative
         * component index.
         */
        @Override public int getVersionComponent(int pos) { return pos >= 0 && pos < parts.length ? parts[pos] : 0; }
        @Override public Optional<String> getPrereleaseKey() { return Optional.ofNullable(pre); }
        @Override public Optional<String> getBuildKey() { return Optional.ofNullable(build); }

        @Override
        public String getFriendlyString() {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < parts.length; i++) out.append(i > 0 ? "." : "").append(parts[i]);
            if (pre != null) out.append('-').append(pre);
            if (build != null) out.append('+').append(build);
            return out.toString();
        }

        @Override
        public int compareTo(Version o) {
            if (!(o instanceof SemanticVersion other)) return getFriendlyString().compareTo(o.getFriendlyString());
            int n = Math.max(parts.length, other.getVersionComponentCount());
            for (int i = 0; i < n; i++) {
                int c = Integer.compare(getVersionComponent(i), other.getVersionComponent(i));
                if (c != 0) return c;
            }
            String a = pre, b = other.getPrereleaseKey().orElse(null);
            if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
            String[] x = a.isEmpty() ? new String[0] : a.split("\\.");
            String[] y = b.isEmpty() ? new String[0] : b.split("\\.");
            for (int i = 0; i < x.length; i++) {
                if (i >= y.length) return 1;
                boolean xn = NUMERIC.matcher(x[i]).matches(), yn = NUMERIC.matcher(y[i]).matches();
                if (xn != yn) return xn ? -1 : 1;
                int c = xn ? Integer.compare(x[i].length(), y[i].length()) : 0;
                if (c == 0) c = x[i].compareTo(y[i]);
                if (c != 0) return c;
            }
            return y.length > x.length ? -1 : 0;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Semantic s && Arrays.equals(parts, s.parts) && Objects.equals(pre, s.pre)
                    && Objects.equals(build, s.build);
        }

        @Override public int hashCode() { return Arrays.hashCode(parts) * 31 + Objects.hash(pre, build); }
        @Override public String toString() { return getFriendlyString(); }
    }

    /** A version string that is not semantic; compared as text. */
    public static final class Str implements Version {
        private final String text;

        public Str(String text) { this.text = text; }

        @Override public String getFriendlyString() { return text; }
        @Override public int compareTo(Version o) { return text.compareTo(o.getFriendlyString()); }
        @Override public boolean equals(Object o) { return o instanceof Str s && s.text.equals(text); }
        @Override public int hashCode() { return text.hashCode(); }
        @Override public String toString() { return text; }
    }
}
