/* Stand-in for Fabric Loader's VersionParsingException, written from CobbleHunt's calls. */
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
