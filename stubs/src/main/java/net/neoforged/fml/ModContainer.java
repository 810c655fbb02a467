// Stand-in for NeoForge's loader (not served here): the loaded mod, which registers its config.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /** The file is config/MODID-TYPE.toml; a STARTUP config is read (and written) at once. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(Path.of("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
