package com.jalnezo.epic_fight_sheathing_master;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

/**
 * Decides whether an unknown item looks like a vanilla sword / pickaxe / axe / shovel / hoe.
 *
 * <p>The item model must be a plain {@code minecraft:item/handheld} with a single non-animated {@code layer0} texture
 * whose alpha silhouette is identical to one of the vanilla tool textures. The item must not be tinted, must use the
 * default Epic Fight item renderer, and its Epic Fight weapon category must equal the matched vanilla category.
 * Verdicts are cached until {@link #invalidate()}; while the category is still {@code NOT_WEAPON} the check is
 * repeated at most once per second.
 */
final class VanillaLikeDetector {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Reference ids are built as material + "_" + suffix, e.g. "iron" and "sword" give
     * minecraft:iron_sword. Ids missing from the item registry are skipped.
     */
    private static final List<String> MATERIALS =
            List.of("wooden", "stone", "iron", "golden", "diamond", "netherite");
    // Vanilla reference item suffixes per weapon category.
    private static final Map<CapabilityItem.WeaponCategories, String> REFERENCE_SUFFIX =
            Map.of(CapabilityItem.WeaponCategories.SWORD,   "sword",
                    CapabilityItem.WeaponCategories.PICKAXE, "pickaxe",
                    CapabilityItem.WeaponCategories.AXE,     "axe",
                    CapabilityItem.WeaponCategories.SHOVEL,  "shovel",
                    CapabilityItem.WeaponCategories.HOE,     "hoe");

    // Item-model JSON keys a plain re-skin may contain; any other key rejects the model.
    private static final Set<String> ALLOWED_MODEL_KEYS = Set.of("parent", "textures", "credit", "comment", "_comment");

    /**
     * Sentinel for "analysed, no match". ConcurrentHashMap rejects null values, so a null from
     * STRUCTURE.get means "not analysed yet".
     */
    private static final Object NONE = new Object();

    // Item -> matched vanilla weapon category from its model/texture, or NONE. Cleared by invalidate().
    private static final Map<Item, Object> STRUCTURE = new ConcurrentHashMap<>();
    /**
     * A final verdict per item. Once present, decide() returns it without rescanning or querying
     * the capability again.
     */
    private static final Map<Item, Boolean> VERDICT = new ConcurrentHashMap<>();
    /**
     * The time, in ms, of the last query that found NOT_WEAPON. It limits re-queries to one per
     * 1000 ms.
     */
    private static final Map<Item, Long> LAST_RETRY = new ConcurrentHashMap<>();
    /**
     * Items already logged. Each item logs at most once until invalidate().
     */
    private static final Set<Item> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Built lazily by references(). Null means rebuild on next use. It is volatile so a rebuilt or
     * cleared map is seen across threads.
     */
    private static volatile Map<CapabilityItem.WeaponCategories, Set<String>> references;

    private VanillaLikeDetector() {
    }

    /**
     * Every cache here depends on the loaded models and textures. Clearing all of them, reference
     * silhouettes included, forces a full rescan on the next decide().
     */
    static void invalidate() {
        STRUCTURE.clear();
        VERDICT.clear();
        LAST_RETRY.clear();
        LOGGED.clear();
        references = null;
    }

    /**
     * {@code true}/{@code false} = vanilla-like / not, cached so the scan runs once per item; {@code null} = the item's
     * category is still {@link CapabilityItem.WeaponCategories#NOT_WEAPON}, so the caller should ask again; the category
     * is re-queried at most once per second.
     */
    static Boolean decide(Item item, ResourceLocation id) {
        // Any exception or error below becomes a cached false verdict instead of propagating to
        // the renderer.
        try {
            Boolean done = VERDICT.get(item);
            if (done != null) return done;
            // Get and put are not atomic, so concurrent callers may analyse the same item twice.
            // The later put wins.
            Object structure = STRUCTURE.get(item);
            if (structure == null) {
                structure = analyseStructure(item, id);
                STRUCTURE.put(item, structure);
            }
            // A structural mismatch is permanent, so the category is never queried.
            if (structure == NONE) return remember(item, false);
            CapabilityItem.WeaponCategories shape = (CapabilityItem.WeaponCategories) structure;
            long now = System.currentTimeMillis();
            Long last = LAST_RETRY.get(item);
            // E.g. last = 10000 and now = 10400 gives 400 < 1000, so the caller gets null without
            // a capability lookup.
            if (last != null && now - last < 1000) return null;
            // A fresh stack is used, so the category reflects the item itself, not the NBT of any
            // stack in hand.
            WeaponCategory category = EpicFightCapabilities.getItemStackCapability(new ItemStack(item)).getWeaponCategory();
            if (category == shape) {
                if (LOGGED.add(item)) LOGGER.info("[efsm] auto-allowed (vanilla look-alike, {}): {}", shape.name().toLowerCase(), id);
                return remember(item, true);
            }
            // NOT_WEAPON is treated as "not assigned yet": the retry time is stamped and no
            // verdict is stored. Any other mismatching category is final.
            if (category == CapabilityItem.WeaponCategories.NOT_WEAPON) {
                LAST_RETRY.put(item, now);
                return null;
            }
            return remember(item, false);
        } catch (Throwable t) {
            if (LOGGED.add(item)) LOGGER.warn("[efsm] auto-allow check failed for {} ({}); not allowed", id, t.toString());
            return remember(item, false);
        }
    }

    private static Boolean remember(Item item, boolean value) {
        VERDICT.put(item, value);
        return value;
    }

    /** Returns the vanilla weapon category whose silhouette the item's single-layer handheld texture matches, provided
     *  the item is not tinted and uses the default item renderer; otherwise {@link #NONE}. */
    private static Object analyseStructure(Item item, ResourceLocation id) throws IOException {
        // This reads through the client's resource manager, so it only works on the client with
        // resources loaded.
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        ResourceLocation texture = readHandheldTexture(rm, id);
        if (texture == null) return NONE;                          // not a single-layer handheld of any kind
        String shape = readShape(rm, texture, true);
        if (shape == null) return NONE;                            // animated or unreadable texture
        CapabilityItem.WeaponCategories match = null;
        // EnumMap iterates in enum declaration order. If a silhouette appears under two
        // categories, the first one wins.
        for (Map.Entry<CapabilityItem.WeaponCategories, Set<String>> e : references().entrySet()) {
            if (e.getValue().contains(shape)) { match = e.getKey(); break; }
        }
        if (match == null) return NONE;
        ItemStack stack = new ItemStack(item);
        // Any colour other than -1 for tint index 0 counts as tinted.
        if (Minecraft.m_91087_().getItemColors().m_92676_(stack, 0) != -1) return NONE;        // tinted -> not a plain re-skin
        // Only items drawn by the same renderer as the empty stack (the default one) qualify.
        RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        RenderItemBase fallback = ClientEngine.getInstance().renderEngine.getItemRenderer(new ItemStack(Items.f_41852_));
        // Compared by identity, so even another instance of the same renderer class rejects the
        // item.
        if (renderer != fallback) return NONE;
        return match;
    }

    /**
     * Resolve the item model to its sole {@code minecraft:item/handheld} layer0 texture, or {@code null} if the model is
     * missing, malformed, has other keys or layers, or references a texture variable.
     */
    private static ResourceLocation readHandheldTexture(ResourceManager rm, ResourceLocation id) throws IOException {
        // E.g. mymod:steel_sword resolves to mymod:models/item/steel_sword.json.
        ResourceLocation modelLoc = new ResourceLocation(id.m_135827_(), "models/item/" + id.m_135815_() + ".json");
        // A missing model yields null, not an exception. An IOException while opening propagates,
        // and decide() caches false.
        Resource res = rm.m_213713_(modelLoc).orElse(null);
        if (res == null) return null;
        JsonElement root;
        try (Reader r = res.m_215508_()) {
            root = JsonParser.parseReader(r);
        } catch (RuntimeException e) {                             // JsonSyntaxException / malformed -> undecidable
            return null;
        }
        if (root == null || !root.isJsonObject()) return null;
        JsonObject model = root.getAsJsonObject();
        // Reject any key outside the allowed set (e.g. a `display` preset).
        for (String key : model.keySet()) if (!ALLOWED_MODEL_KEYS.contains(key)) return null;
        if (!model.has("parent") || !model.get("parent").isJsonPrimitive()) return null;
        ResourceLocation parent = ResourceLocation.m_135820_(model.get("parent").getAsString());
        // The parent must equal minecraft:item/handheld exactly. Any other parent is rejected,
        // even one that itself inherits from handheld.
        if (parent == null || !parent.equals(new ResourceLocation("minecraft", "item/handheld"))) return null;
        // Only layer0 is allowed: overlay layers would make the rendered shape differ from the sprite.
        if (!model.has("textures") || !model.get("textures").isJsonObject()) return null;
        JsonObject textures = model.getAsJsonObject("textures");
        // Exactly one texture entry, and it must be a string named layer0.
        if (textures.size() != 1 || !textures.has("layer0") || !textures.get("layer0").isJsonPrimitive()) return null;
        String tex = textures.get("layer0").getAsString();
        if (tex.startsWith("#")) return null;                      // unresolved variable -> undecidable
        return ResourceLocation.m_135820_(tex);
    }

    /**
     * Silhouette fingerprint of a texture: {@code W x H : <W*H chars>}, '#' for a pixel with alpha &gt; 0, '.' otherwise.
     * Returns {@code null} if the texture is missing or unreadable, or, with {@code rejectAnimated}, if it has an
     * {@code .mcmeta} (animated texture).
     */
    private static String readShape(ResourceManager rm, ResourceLocation texture, boolean rejectAnimated) {
        // E.g. minecraft:item/iron_sword becomes minecraft:textures/item/iron_sword.png.
        ResourceLocation png = new ResourceLocation(texture.m_135827_(), "textures/" + texture.m_135815_() + ".png");
        // An .mcmeta next to the png marks an animated texture.
        if (rejectAnimated && rm.m_213713_(new ResourceLocation(png.m_135827_(), png.m_135815_() + ".mcmeta")).isPresent()) return null;
        Resource res = rm.m_213713_(png).orElse(null);
        if (res == null) return null;
        try (InputStream in = res.m_215507_();
             NativeImage img = NativeImage.m_85058_(in)) {
            int w = img.m_84982_();
            int h = img.m_85084_();
            // Capacity is the pixel count plus room for the header. For a 16x16 texture that is
            // 256 chars after "16x16:".
            StringBuilder b = new StringBuilder(w * h + 12)
                    .append(w).append('x').append(h).append(':');
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The top byte is alpha. Only fully transparent pixels become '.', so
                    // semi-transparent ones count as filled. Size is part of the fingerprint, so a
                    // 32x32 copy of a 16x16 shape never matches.
                    int alpha = img.m_84985_(x, y) >>> 24 & 0xFF;
                    b.append(alpha != 0 ? '#' : '.');
                }
            }
            return b.toString();
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Concurrent first calls may each build a map, and the last write wins. The field is assigned
     * only after the map is complete, so readers never see a partial one.
     */
    private static Map<CapabilityItem.WeaponCategories, Set<String>> references() {
        Map<CapabilityItem.WeaponCategories, Set<String>> refs = references;
        if (refs != null) return refs;
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        refs = new EnumMap<>(CapabilityItem.WeaponCategories.class);
        for (Map.Entry<CapabilityItem.WeaponCategories, String> e : REFERENCE_SUFFIX.entrySet()) {
            Set<String> shapes = new HashSet<>();
            for (String material : MATERIALS) {
                ResourceLocation id = new ResourceLocation("minecraft", material + "_" + e.getValue());
                if (!ForgeRegistries.ITEMS.containsKey(id)) continue;
                try {
                    ResourceLocation texture = readHandheldTexture(rm, id);
                    // References pass false, so an animated vanilla texture still contributes its
                    // silhouette.
                    String shape = texture == null ? null : readShape(rm, texture, false);
                    if (shape != null) shapes.add(shape);
                } catch (IOException | RuntimeException ignored) {
                }
            }
            refs.put(e.getKey(), shapes);
        }
        references = refs;
        return refs;
    }

}
