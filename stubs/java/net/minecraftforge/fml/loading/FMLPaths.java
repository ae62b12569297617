// Stand-in for Forge's FMLPaths (host not available): game and config folders, settable by the host.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(null),
    CONFIGDIR("config");

    /** Folder below GAMEDIR; null for GAMEDIR itself. */
    private final String relative;
    private volatile Path override;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The set folder, else GAMEDIR (the working directory unless set) or its sub-folder. */
    public Path get() {
        if (override != null) return override;
        Path game = GAMEDIR.override != null ? GAMEDIR.override : Path.of("").toAbsolutePath();
        return relative == null ? game : game.resolve(relative);
    }

    /** Host: sets this folder; null returns to the default. */
    public void set(Path path) {
        this.override = path;
    }
}
