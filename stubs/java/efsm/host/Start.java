// Host stand-in: the start program. It does the loader's and the game's part for this mod and no
// more: finds the mods from their META-INF/mods.toml, loads them as the loader does, fires the
// lifecycle events, then reads console lines (see README).
package efsm.host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Start {
    /** A mod found on the class path: its id, the @Mod class and its @Mod.EventBusSubscriber classes with their bus. */
    record ModFile(String modId, String displayName, String modClass, Map<String, String> subscribers) {}

    private Start() {}

    public static void main(String[] args) throws Exception {
        try {
            Launch.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            System.err.println("usage: start.sh [--gamedir DIR] [--mods efn,wom,cdmoveset,epicfight_poise] [--item ns:path[=CATEGORY[,tinted]]]... [--deop]");
            System.exit(2);
        }
        List<ModFile> mods = discover();
        for (ModFile mod : mods) {
            Launch.MODS.put(mod.modId(), mod.displayName());
        }
        Host.boot(mods);
        Console.loop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Every META-INF/mods.toml on the class path, with the classes of its root scanned by ASM (nothing is loaded). */
    private static List<ModFile> discover() throws IOException {
        List<ModFile> mods = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            Path root = root(url);
            // Each mod entry in a toml is matched by id against every class under that toml's
            // root; an entry whose root has no matching @Mod class stops startup with
            // IllegalStateException.
            for (Config mod : toml.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                String[] modClass = {null};
                Map<String, String> subscribers = new java.util.LinkedHashMap<>();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        scan(Files.readAllBytes(file), modId, modClass, subscribers);
                    }
                }
                if (modClass[0] == null) throw new IllegalStateException("no @Mod class for " + modId);
                mods.add(new ModFile(modId, mod.getOrElse("displayName", modId), modClass[0], subscribers));
            }
        }
        return mods;
    }

    private static Path root(URL toml) throws IOException {
        String text = toml.toString();
        if (text.startsWith("jar:")) {
            // The URL up to and including "!/" names the jar; a second mods.toml in an already
            // opened jar reuses its zip file system.
            URI jar = URI.create(text.substring(0, text.indexOf("!/") + 2));
            try {
                return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(jar).getPath("/");
            }
        }
        // A directory's toml sits at root/META-INF/mods.toml, so two getParent calls step from the
        // file back to the root.
        return Path.of(URI.create(text)).getParent().getParent();
    }

    private static void scan(byte[] bytes, String modId, String[] modClass, Map<String, String> subscribers) {
        ClassReader reader = new ClassReader(bytes);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                boolean isMod = descriptor.equals("Lnet/minecraftforge/fml/common/Mod;");
                boolean isSubscriber = descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");
                if (!isMod && !isSubscriber) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    private String id = "";
                    private String bus = "FORGE";

                    @Override
                    public void visit(String key, Object value) {
                        if (key.equals(isMod ? "value" : "modid")) id = (String) value;
                    }

                    @Override
                    public void visitEnum(String key, String desc, String value) {
                        if (key.equals("bus")) bus = value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String key) {
                        return null; // the Dist sides: this host is a client and takes both lists
                    }

                    @Override
                    public void visitEnd() {
                        // An annotation naming another mod is ignored; a subscriber with no modid
                        // element keeps the empty id and is never recorded here.
                        if (!id.equals(modId)) return;
                        if (isMod) modClass[0] = name;
                        else subscribers.put(name, bus);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
    }
}
