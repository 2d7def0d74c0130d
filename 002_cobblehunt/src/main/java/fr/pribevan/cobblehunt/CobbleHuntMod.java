/*
 * Holds the mod identifier and the shared logger named after it.
 */
package fr.pribevan.cobblehunt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CobbleHuntMod {
    public static final String MOD_ID = "cobblehunt";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);
}
