// Host stand-in: the client's resource manager. Resource packs in the game folder
// (resourcepacks/<pack>/assets/...) come before the assets/ folders on the class path.
package efsm.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Looks up client assets. Every folder in resourcepacks is searched in name order, and the first
 * match wins; Minecraft uses only enabled packs, in the user's chosen order.
 */
final class HostResources {
    private HostResources() {}

    static ResourceManager manager() {
        return location -> {
            String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
            Path packs = Launch.gameDir.resolve("resourcepacks");
            if (Files.isDirectory(packs)) {
                try (Stream<Path> list = Files.list(packs)) {
                    for (Path pack : list.sorted().toList()) {
                        Path file = pack.resolve(path.replace('/', File.separatorChar));
                        if (Files.isRegularFile(file)) return Optional.of(new Resource(() -> Files.newInputStream(file)));
                    }
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            if (ClassLoader.getSystemResource(path) == null) return Optional.empty();
            return Optional.of(new Resource(() -> ClassLoader.getSystemResourceAsStream(path)));
        };
    }

}
