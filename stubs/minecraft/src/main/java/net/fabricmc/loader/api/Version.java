/* Stand-in for Fabric Loader's Version, written from CobbleHunt's calls. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.VersionParser;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /**
     * Semantic parse when the string is a semantic version, otherwise a plain string version;
     * throws only for a null or empty string.
     */
    static Version parse(String string) throws VersionParsingException {
        return VersionParser.parse(string);
    }
}
