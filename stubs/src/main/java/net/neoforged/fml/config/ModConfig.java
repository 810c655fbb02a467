// Stand-in for NeoForge's loader (not served here): the config types.
package net.neoforged.fml.config;

/**
 * Only STARTUP here; NeoForge also has COMMON, CLIENT and SERVER.
 */
public class ModConfig {
    /** STARTUP: loaded as soon as it is registered. */
    public enum Type { STARTUP }
}
