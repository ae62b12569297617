package com.jalnezo.epic_fight_sheathing_master;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/**
 * User-editable per-item allowlist, read from {@code config/epic_fight_sheathing_master-allowlist.json}.
 *
 * <p><b>There are two lists, and an item needs to be on BOTH to get a sheath:</b>
 * <ul>
 *   <li><b>BODY list</b> ({@code add} / {@code remove}) — items that get the idle weapon display.</li>
 *   <li><b>SHEATH list</b> ({@code sheath_add} / {@code sheath_remove}) — items that ADDITIONALLY
 *       get a sheath ({@link #isSheathAllowed}).</li>
 * </ul>
 *
 * <p>Each list = built-in defaults + add - remove (remove wins). Entries are "modid:*" for a whole
 * namespace or "modid:item_id" for one item. Re-read via {@link #reload}.
 */
public final class SheathAllowlist {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String FILE_NAME = "epic_fight_sheathing_master-allowlist.json";

    /** Namespaces allowed on BOTH lists by default. */
    private static final Set<String> DEFAULT_NAMESPACES = Set.of("minecraft", "epicfight");

    /** Default BODY list items: the EFN weapons that can be drawn in 3D. */
    private static final Set<String> DEFAULT_BODY_ITEMS = Set.of(
            "efn:air_tachi",
            "efn:co_tachi",
            "efn:sword_of_pioneer",
            "efn:ruinsgreatsword",
            "efn:nf_shortsword",
            "efn:nf_shortsword_2",
            "efn:meen_spear",
            "efn:crescent_moon",
            "efn:thornwheel",
            "efn:crimson_moon",
            "efn:exsiliumgladius",
            "efn:fire_exsiliumgladius",
            "efn:nf_dual_sword",
            "efn:broadblade",
            "efn:hf_murasama",
            "efn:hf_blade",
            "efn:yamato_dmc_in_sheath",
            "efn:yamato_dmc4_in_sheath",
            "efn:kusabimaru",
            "efn:nf_claw"
    );

    /** Default SHEATH list items. */
    private static final Set<String> DEFAULT_SHEATH_ITEMS = defaultSheathItems();

    /**
     * Builds the immutable default SHEATH set from 6 fixed ids plus 36 generated cdmoveset ids (6
     * tiers × 6 types), 42 entries in all.
     */
    private static Set<String> defaultSheathItems() {
        Set<String> items = new HashSet<>(Set.of(
                "wom:evil_tachi",
                "wom:hollow_longsword",
                "wom:satsujin",
                "cdmoveset:katana",
                "cdmoveset:phantom_katana",
                "cdmoveset:great_tachi"
        ));
        // cdmoveset:s_<tier>_<type> for every tier/type pair.
        Set<String> flatStow = new HashSet<>();
        for (String[] t : new String[][] {
                {"wooden","sword"},{"wooden","longsword"},{"wooden","greatsword"},{"wooden","spear"},{"wooden","tachi"},{"wooden","dagger"},
                {"stone","sword"},{"stone","longsword"},{"stone","greatsword"},{"stone","spear"},{"stone","tachi"},{"stone","dagger"},
                {"iron","sword"},{"iron","longsword"},{"iron","greatsword"},{"iron","spear"},{"iron","tachi"},{"iron","dagger"},
                {"golden","sword"},{"golden","longsword"},{"golden","greatsword"},{"golden","spear"},{"golden","tachi"},{"golden","dagger"},
                {"diamond","sword"},{"diamond","longsword"},{"diamond","greatsword"},{"diamond","spear"},{"diamond","tachi"},{"diamond","dagger"},
                {"netherite","sword"},{"netherite","longsword"},{"netherite","greatsword"},{"netherite","spear"},{"netherite","tachi"},{"netherite","dagger"},
        }) {
            // For example, {"iron","tachi"} yields "cdmoveset:s_iron_tachi".
            flatStow.add("cdmoveset:s_" + t[0] + "_" + t[1]);
        }
        items.addAll(flatStow);
        // The returned set is unmodifiable, so every Rules built from defaults can share it;
        // parseList copies it before adding.
        return Set.copyOf(items);
    }

    /** Parsed list: effective namespace/item sets plus separate removal sets (removal wins). */
    private record ListRules(Set<String> namespaces, Set<String> items,
                              Set<String> removeNamespaces, Set<String> removeItems) {
        /**
         * Both lists share DEFAULT_NAMESPACES, and the removal sets start empty.
         */
        static ListRules defaults(Set<String> defaultItems) {
            return new ListRules(DEFAULT_NAMESPACES, defaultItems, Set.of(), Set.of());
        }

        /**
         * A removal entry of either kind ("modid:*" or the exact "modid:item_id") is enough to
         * remove the item.
         */
        boolean isRemoved(ResourceLocation id) {
            return removeNamespaces.contains(id.m_135827_()) || removeItems.contains(id.toString());
        }

        /**
         * Removal is checked first, so it overrides defaults and add entries alike. With
         * minecraft:* by default, remove "minecraft:stick" still returns false for that one item.
         */
        boolean matches(ResourceLocation id) {
            if (isRemoved(id)) {
                return false;
            }
            return namespaces.contains(id.m_135827_()) || items.contains(id.toString());
        }
    }

    /** BODY = idle weapon display; SHEATH = additional sheath (both need BODY to allow). */
    private record Rules(ListRules body, ListRules sheath) {
        static Rules defaults() {
            return new Rules(ListRules.defaults(DEFAULT_BODY_ITEMS), ListRules.defaults(DEFAULT_SHEATH_ITEMS));
        }
    }

    /** Swapped by reload(); volatile so readers see the new rules without a lock. */
    private static volatile Rules rules = Rules.defaults();

    /** Item → body-allowed. Replaced by clearCaches(). */
    private static volatile Map<Item, Boolean> bodyCache = new ConcurrentHashMap<>();
    /** Item → sheath-list result only; combined with the body check by {@link #isSheathAllowed}. */
    private static volatile Map<Item, Boolean> sheathCache = new ConcurrentHashMap<>();

    /**
     * Set only at the end of reload(). Two threads making a first query at the same time may both
     * call reload(); since it is synchronized, they run one after the other.
     */
    private static volatile boolean loaded = false;
    /** Set once auto-detection was consulted; gates invalidating the detector in clearCaches(). */
    private static volatile boolean autoUsed = false;

    private SheathAllowlist() {}

    public static Path getFilePath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * BODY-list check — does this weapon get the idle weapon display?
     */
    public static boolean isAllowed(ItemStack stack) {
        // Guards the stack before the item-level check, which may trigger a lazy reload.
        return !stack.m_41619_() && isAllowed(stack.m_41720_());
    }

    /**
     * The first query after startup reads the config file, or writes the template if the file is
     * missing.
     */
    public static boolean isAllowed(Item item) {
        if (!loaded) {
            reload();
        }
        return lookup(item, bodyCache, true);
    }

    /**
     * SHEATH-list check (also requires the item to pass {@link #isAllowed}) — does this weapon
     * ADDITIONALLY get a sheath?
     */
    public static boolean isSheathAllowed(ItemStack stack) {
        return !stack.m_41619_() && isSheathAllowed(stack.m_41720_());
    }

    public static boolean isSheathAllowed(Item item) {
        if (!loaded) {
            reload();
        }
        // The body check runs first and short-circuits, so the sheath cache is only consulted or
        // filled for body-allowed items.
        return isAllowed(item) && lookup(item, sheathCache, false);
    }

    /** True for a body-allowed item whose own sheath was not removed via the sheath remove entries. */
    public static boolean isOwnSheathAllowed(ItemStack stack) {
        // Unlike isSheathAllowed, this ignores whether the item is on the sheath list and only
        // checks the sheath removal entries. isAllowed is called first so the rules are loaded
        // before rules.sheath() is read. An unregistered item (null key) gives false.
        if (stack.m_41619_() || !isAllowed(stack.m_41720_())) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && !rules.sheath().isRemoved(id);
    }

    private static boolean lookup(Item item, Map<Item, Boolean> cache, boolean body) {
        Boolean hit = cache.get(item);
        if (hit != null) {
            return hit;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // Read the volatile field once, so both the body and sheath lists come from the same Rules
        // even if reload() swaps it mid-call.
        Rules current = rules;
        ListRules list = body ? current.body() : current.sheath();
        // An item with no registry key never matches and is cached as false.
        boolean result = id != null && list.matches(id);
        // This fallback applies only to the BODY list, only on the client, and never to explicitly
        // removed items.
        if (!result && body && id != null && !list.isRemoved(id) && FMLEnvironment.dist == Dist.CLIENT) {
            // Not listed: on the client, any item with an Epic Fight weapon capability gets the body display.
            if (!ClientAuto.isEpicFightWeapon(item)) {
                // A negative capability result is not cached, so the capability check runs again
                // on every call for such items.
                return false;
            }
            cache.put(item, true);
            return true;
        }
        if (!result && !body && id != null && !list.isRemoved(id)
                && Config.autoAllowMode != Config.AutoAllowMode.OFF
                && FMLEnvironment.dist == Dist.CLIENT) {
            // Set before decide(), so clearCaches() invalidates the detector even when this call
            // returns an undetermined result.
            autoUsed = true;
            // Auto ON: delegate SHEATH to the vanilla-like detector. Null = not determinate yet →
            // treated as non-allowed, but NOT memoized so the item is re-evaluated later.
            Boolean auto = ClientAuto.decide(item, id);
            if (auto == null) {
                return false;
            }
            result = auto;
        }
        // The map written here is the one passed in at call time. If clearCaches() has replaced it
        // meanwhile, the entry lands in the discarded map and is not seen by later lookups.
        cache.put(item, result);
        return result;
    }

    /** Client-only auto-detection hooks. */
    private static final class ClientAuto {
        static Boolean decide(Item item, ResourceLocation id) {
            return VanillaLikeDetector.decide(item, id);
        }

        static boolean isEpicFightWeapon(Item item) {
            try {
                // Any Throwable from the capability lookup counts as "not a weapon", so the item
                // simply stays unlisted.
                return !EpicFightCapabilities.getItemStackCapability(new ItemStack(item)).isEmpty();
            } catch (Throwable t) {
                return false;
            }
        }

        static void invalidate() {
            VanillaLikeDetector.invalidate();
        }
    }

    /**
     * Drop memoized lookups WITHOUT touching the allowlist file, and invalidate the detector if
     * auto-detection was used.
     */
    public static void clearCaches() {
        // The maps are replaced rather than cleared, so in-flight lookups keep reading the old
        // instance undisturbed.
        bodyCache = new ConcurrentHashMap<>();
        sheathCache = new ConcurrentHashMap<>();
        if (autoUsed) {
            ClientAuto.invalidate();
        }
    }

    /**
     * (Re)reads the allowlist file into the active rules, writing a template if it is missing.
     * An invalid file falls back to the built-in defaults. Called lazily on first query.
     * Caches are flushed after the rules are swapped.
     *
     * @return short human-readable summary
     */
    public static synchronized String reload() {
        Path path = getFilePath();
        Rules newRules;
        String summary;
        try {
            // A missing file yields defaults plus a template. Template write failures are logged
            // inside writeTemplate and do not reach the catch below.
            if (Files.notExists(path)) {
                writeTemplate(path);
                newRules = Rules.defaults();
                summary = "no file yet — created template, using built-in defaults";
            } else {
                newRules = parse(path);
                summary = "loaded " + path.getFileName();
            }
        } catch (Exception e) {
            // Any failure, including a parse error, falls back to the built-in defaults, not to
            // the previously loaded rules, so earlier customisations are dropped until the file is
            // fixed.
            LOGGER.warn("[efsm] allowlist file {} is invalid ({}); falling back to the built-in default lists.", path, e.getMessage());
            newRules = Rules.defaults();
            summary = "FILE INVALID (" + e.getMessage() + ") — using built-in defaults, see log";
        }

        // Order matters: rules are swapped before the caches are cleared, so no cache refill can
        // use the old rules after the flush. loaded is set last.
        rules = newRules;
        clearCaches();
        loaded = true;

        // Adds are logged as the difference from the defaults, while removals are logged in full.
        LOGGER.info("[efsm] allowlist: {} | body: +{} +{} -{} -{} | sheath: +{} +{} -{} -{}",
                summary,
                diff(newRules.body().namespaces(), DEFAULT_NAMESPACES), diff(newRules.body().items(), DEFAULT_BODY_ITEMS),
                newRules.body().removeNamespaces(), newRules.body().removeItems(),
                diff(newRules.sheath().namespaces(), DEFAULT_NAMESPACES), diff(newRules.sheath().items(), DEFAULT_SHEATH_ITEMS),
                newRules.sheath().removeNamespaces(), newRules.sheath().removeItems());
        return summary;
    }

    private static Set<String> diff(Set<String> set, Set<String> base) {
        // Copies first so neither input set is modified; defaults are unmodifiable anyway.
        Set<String> out = new HashSet<>(set);
        out.removeAll(base);
        return out;
    }

    private static void writeTemplate(Path path) {
        try {
            // Creates the config directory if needed so the write does not fail on a fresh
            // install.
            Files.createDirectories(path.getParent());
            Files.writeString(path, TEMPLATE, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[efsm] could not create allowlist template {}: {}", path, e.getMessage());
        }
    }

    /**
     * Mod ids allow no '/', while item paths do. "mymod:tools/blade" is valid; "MyMod:x" is
     * rejected because of the uppercase letters.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");
    private static final String TEMPLATE = "{\n"
            + "  \"_comment\": \"add/remove = items that get the idle weapon display (body). sheath_add/sheath_remove = items that ALSO get a sheath (an item needs to be on both lists). Each list = built-in defaults + add - remove (remove wins). Entries: \\\"modid:*\\\" for a whole mod, or \\\"modid:item_id\\\". Built-in defaults: minecraft:* and epicfight:* in both lists, plus the EFN weapons that can be drawn in 3D (efn:air_tachi, efn:co_tachi, efn:sword_of_pioneer, efn:ruinsgreatsword, efn:nf_shortsword, efn:nf_shortsword_2, efn:meen_spear, efn:crescent_moon, efn:thornwheel, efn:crimson_moon, efn:exsiliumgladius, efn:fire_exsiliumgladius, efn:nf_dual_sword, efn:broadblade, efn:hf_murasama, efn:hf_blade, efn:yamato_dmc_in_sheath, efn:yamato_dmc4_in_sheath, efn:kusabimaru, efn:nf_claw) in the body list, and wom:evil_tachi (Weapons of Miracles) in the sheath list. efn:nf_shortsword and efn:nf_shortsword_2 also get their own box sheath; sheath_remove turns that off. Reload in game with /efsm reload.\",\n"
            + "  \"add\": [],\n"
            + "  \"remove\": [],\n"
            + "  \"sheath_add\": [],\n"
            + "  \"sheath_remove\": []\n"
            + "}\n";

    private static Rules parse(Path path) throws IOException {
        JsonElement root;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader);
        } catch (RuntimeException e) { // IOException passes through as-is
            throw new IOException("not valid JSON: " + e.getMessage(), e);
        }
        // Anything other than a JSON object at the top level is rejected, and the whole file then
        // falls back to defaults.
        if (root == null || !root.isJsonObject()) {
            throw new IOException("top level must be a JSON object with \"add\" / \"remove\" / \"sheath_add\" / \"sheath_remove\" arrays");
        }
        JsonObject obj = root.getAsJsonObject();
        return new Rules(
                parseList(obj, "add", "remove", DEFAULT_BODY_ITEMS),
                parseList(obj, "sheath_add", "sheath_remove", DEFAULT_SHEATH_ITEMS));
    }

    /**
     * Each list starts from the defaults and only grows with add entries. Defaults can only be
     * cancelled through the separate removal sets, which matches() checks first.
     */
    private static ListRules parseList(JsonObject obj, String addKey, String removeKey, Set<String> defaultItems) throws IOException {
        Set<String> namespaces = new HashSet<>(DEFAULT_NAMESPACES);
        Set<String> items = new HashSet<>(defaultItems);
        readList(obj, addKey, namespaces, items);

        Set<String> removeNamespaces = new HashSet<>();
        Set<String> removeItems = new HashSet<>();
        readList(obj, removeKey, removeNamespaces, removeItems);

        return new ListRules(Set.copyOf(namespaces), Set.copyOf(items), Set.copyOf(removeNamespaces), Set.copyOf(removeItems));
    }

    private static void readList(JsonObject obj, String key, Set<String> namespaces, Set<String> items) throws IOException {
        // A missing key and an explicit null both mean "no entries". A single bad entry rejects
        // the whole file.
        if (!obj.has(key)) {
            return;
        }
        JsonElement el = obj.get(key);
        if (el.isJsonNull()) {
            return; // null = field present but empty (same as omit)
        }
        if (!el.isJsonArray()) {
            throw new IOException("\"" + key + "\" must be an array of strings");
        }
        JsonArray arr = el.getAsJsonArray();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement e = arr.get(i);
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                throw new IOException("\"" + key + "\"[" + i + "] must be a string");
            }
            // Surrounding whitespace is ignored, so " efn:co_tachi " is accepted.
            String entry = e.getAsString().trim();
            int colon = entry.indexOf(':');
            // Rejects a colon at the start (":x"), a colon at the end ("efn:"), and entries with
            // no colon. Only the first colon splits, so "a:b:c" fails the PATH check because ':'
            // is not allowed there.
            if (colon <= 0 || colon == entry.length() - 1) {
                throw new IOException("\"" + key + "\"[" + i + "] = \"" + entry + "\" is not \"modid:*\" or \"modid:item_id\"");
            }
            String ns = entry.substring(0, colon);
            String path = entry.substring(colon + 1);
            if (!NAMESPACE.matcher(ns).matches()) {
                throw new IOException("\"" + key + "\"[" + i + "] = \"" + entry + "\" has an invalid mod id");
            }
            // "modid:*" goes to the namespace set. In a remove list this becomes a namespace-wide
            // removal.
            if (path.equals("*")) {
                namespaces.add(ns);
            } else {
                if (!PATH.matcher(path).matches()) {
                    throw new IOException("\"" + key + "\"[" + i + "] = \"" + entry + "\" has an invalid item id");
                }
                items.add(ns + ":" + path);
            }
        }
    }
}
