/* Stand-in for Fabric Loader's EnvType, written from CobbleHunt's calls. */
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
