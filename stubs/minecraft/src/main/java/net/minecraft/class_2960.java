/*
 * Stand-in for Minecraft's Identifier (intermediary class_2960), written from CobbleHunt's calls:
 * namespace [a-z0-9_.-], path [a-z0-9_.-/], equality by both, "ns:path" text.
 */
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Identifier.of(namespace, path); throws IllegalArgumentException on invalid characters. */
    public static class_2960 method_60655(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // Minecraft throws InvalidIdentifierException here, a RuntimeException that is not an
            // IllegalArgumentException, so a catch written for one type behaves differently
            // against the other.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace or [a-z0-9/._-] in path of location: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** Identifier.of("ns:path"), "minecraft" when there is no namespace; throws when invalid. */
    public static class_2960 method_60654(String id) {
        class_2960 parsed = method_12829(id);
        // The parse failure is likewise an IllegalArgumentException in this stub, where Minecraft
        // throws InvalidIdentifierException.
        if (parsed == null) throw new IllegalArgumentException("Invalid identifier: " + id);
        return parsed;
    }

    /** Identifier.tryParse: null when invalid; "minecraft" when there is no namespace. */
    public static class_2960 method_12829(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        String ns = colon >= 1 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        return validNamespace(ns) && validPath(path) ? new class_2960(ns, path) : null;
    }

    public static boolean validNamespace(String ns) {
        if (ns == null) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean validPath(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String method_12832() { return path; }

    public String method_12836() { return namespace; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    /** By path, then namespace, as Minecraft orders identifiers. */
    @Override public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
