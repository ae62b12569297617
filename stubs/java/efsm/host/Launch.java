// Host stand-in: the start options, parsed before any game class loads (this package is never
// transformed), so that the mod list is known when the mixin plugin asks for it.
package efsm.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Launch {
    /** The optional mods a start option may load, with their display names. */
    public static final Map<String, String> OPTIONAL_MODS = Map.of(
            "efn", "Epic Fight Nightfall", "wom", "Weapons of Miracles", "cdmoveset", "CD Moveset",
            "epicfight_poise", "Epic Fight Poise");
    /** Loaded mods, id to display name, in load order. */
    public static final Map<String, String> MODS = new LinkedHashMap<>(Map.of());
    public static Path gameDir = Path.of("").toAbsolutePath();
    /** Items of other mods registered by a start option: "ns:path[=CATEGORY[,tinted]]". */
    public static final List<String> EXTRA_ITEMS = new ArrayList<>();
    /** Console commands run without operator level. */
    public static boolean deop;

    private Launch() {}

    static void parse(String[] args) {
        MODS.put("minecraft", "Minecraft");
        MODS.put("forge", "Forge");
        MODS.put("epicfight", "Epic Fight");
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--gamedir" -> gameDir = Path.of(require(args[i], value)).toAbsolutePath();
                case "--mods" -> {
                    for (String id : require(args[i], value).split(",")) {
                        if (id.isBlank()) continue;
                        if (!OPTIONAL_MODS.containsKey(id)) throw new IllegalArgumentException("unknown mod: " + id
                                + " (known: " + String.join(", ", OPTIONAL_MODS.keySet()) + ")");
                        MODS.put(id, OPTIONAL_MODS.get(id));
                    }
                }
                case "--item" -> EXTRA_ITEMS.add(require(args[i], value));
                case "--deop" -> {
                    deop = true;
                    continue;
                }
                default -> throw new IllegalArgumentException("unknown option: " + args[i]);
            }
            i++;
        }
    }

    private static String require(String option, String value) {
        if (value == null) throw new IllegalArgumentException(option + " needs a value");
        return value;
    }
}
