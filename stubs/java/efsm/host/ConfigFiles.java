// Host stand-in: Forge's config file handling. Each registered spec lives in
// config/<modid>-<type>.toml (night-config does the TOML); a value that fails its entry's check is
// replaced by its default when the file is read, and ConfigValue.save() writes the file.
package efsm.host;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

final class ConfigFiles {
    private ConfigFiles() {}

    /** Reads (or first writes) the file of one registered config into its spec's values. */
    static Path load(ModConfig config) throws IOException {
        // Every config type lands in the config directory here, while Forge keeps SERVER configs
        // in each world's serverconfig folder and loads them when a server starts.
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        ForgeConfigSpec spec = config.getSpec();
        Config read = Config.inMemory();
        boolean corrected = !Files.exists(file);
        try {
            if (!corrected) read = new TomlParser().parse(Files.readString(file));
        } catch (ParsingException e) {
            System.out.println("[host] config " + file.getFileName() + " is not valid TOML (" + e.getMessage()
                    + "); using the defaults");
            corrected = true;
        }
        for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues()) {
            Object raw = read.get(value.getPath());
            if (raw != null && value.test(raw)) {
                set(value, raw);
            } else {
                if (raw != null) System.out.println("[host] config " + String.join(".", value.getPath())
                        + " = " + raw + " is invalid; using the default " + value.getDefault());
                set(value, value.getDefault());
                corrected = true;
            }
        }
        // The file is read only once here, while Forge also watches it and reloads the values when
        // it changes on disk.
        spec.setSaveHook(() -> write(spec, file));
        if (corrected) write(spec, file);
        return file;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(ForgeConfigSpec.ConfigValue value, Object raw) {
        if (value instanceof ForgeConfigSpec.EnumValue<?> e && raw instanceof String name) {
            raw = Enum.valueOf((Class) e.getEnumClass(), name);
        }
        value.set(raw);
    }

    private static void write(ForgeConfigSpec spec, Path file) {
        CommentedConfig toml = TomlFormat.instance().createConfig(LinkedHashMap::new); // entries in spec order
        for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues()) {
            Object current = value.get();
            toml.set(value.getPath(), current instanceof Enum<?> e ? e.name() : current);
            if (!value.getComment().isEmpty()) {
                toml.setComment(value.getPath(), " " + String.join("\n ", value.getComment()));
            }
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new TomlWriter().writeToString(toml));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
