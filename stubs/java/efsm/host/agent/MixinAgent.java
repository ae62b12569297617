// Host stand-in: the part of the game's launcher that applies mixins. A Java agent that boots the
// real Mixin library with our own small service (HostMixinService) and passes every loaded class
// through its transformer. The mixin configs come from the mods' own META-INF/mods.toml files.
package efsm.host.agent;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/slf4j/", "com/electronwill/", "org/joml/", "org/junit/",
            "org/apache/", "org/opentest4j/", "efsm/host/"};

    private static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        HostMixinService.gotoDefaultPhase();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (name == null || loader == null || skipped(name)) return null;
                try {
                    if (GENERATED.contains(name)) return null;
                    IMixinTransformer transformer = HostMixinService.transformer();
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    // Only a class that mixins changed can refer to their synthetic classes.
                    if (out != null && out != bytes) defineSynthetics(inst, loader, transformer, out);
                    return out;
                } catch (Throwable t) {
                    // The JVM would swallow this and load the class untransformed: stop loudly instead.
                    System.err.println("Mixin failed on " + name + ": " + t);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(3);
                    return null;
                }
            }
        });
    }

    /**
     * Mixin moves a mixin's nested classes (e.g. a private record) into synthetic classes that no
     * jar holds; a launcher's class loader asks Mixin for them. Here they are generated as soon as a
     * transformed class refers to them and put into a jar added to the class path.
     */
    private static void defineSynthetics(Instrumentation inst, ClassLoader loader, IMixinTransformer transformer,
                                         byte[] bytes) throws IOException {
        Set<String> referenced = new HashSet<>();
        new ClassReader(bytes).accept(new ClassRemapper(new ClassVisitor(Opcodes.ASM9) {}, new Remapper() {
            @Override
            public String map(String internalName) {
                referenced.add(internalName);
                return internalName;
            }
        }), 0);
        Map<String, byte[]> synthetic = new HashMap<>();
        for (String ref : referenced) {
            if (!ref.contains("$") || GENERATED.contains(ref) || loader.getResource(ref + ".class") != null) continue;
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), ref.replace('/', '.'));
            if (generated != null) synthetic.put(ref, generated);
        }
        if (synthetic.isEmpty()) return;
        GENERATED.addAll(synthetic.keySet());
        Path jar = Files.createTempFile("efsm-mixin-synthetic", ".jar");
        jar.toFile().deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Map.Entry<String, byte[]> entry : synthetic.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey() + ".class"));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        inst.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
        for (byte[] generated : synthetic.values()) {
            defineSynthetics(inst, loader, transformer, generated);
        }
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The "config" of every [[mixins]] entry in the META-INF/mods.toml files on the class path. */
    static List<String> mixinConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<Config> mixins = toml.get("mixins");
                if (mixins == null) continue;
                for (Config mixin : mixins) {
                    configs.add(mixin.get("config"));
                }
            }
        }
        return configs;
    }
}
