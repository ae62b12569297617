/*
 * Checks how SheathAllowlist reads its JSON file from the config folder. Each test points the
 * Forge config path at its own temporary folder, writes the file under SheathAllowlist.FILE_NAME,
 * calls reload, then asks isAllowed and isSheathAllowed about registered items.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The allowlist rules read from the file in the config folder (no start program needed). */
class SheathAllowlistTest {
    @TempDir
    Path config;

    @BeforeEach
    void useTempConfigFolder() {
        // @TempDir gives each test instance a fresh folder, and setting the path here makes reload
        // read only this test's file.
        FMLPaths.CONFIGDIR.set(config);
    }

    private static Item register(String id) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    private void write(String json) throws IOException {
        // writeString truncates an existing file, so a test sees only the rules it wrote.
        Files.writeString(config.resolve(SheathAllowlist.FILE_NAME), json);
    }

    @Test
    void fileAddsRemovesNamespaceAndDropsOneSheath() throws IOException {
        Item blade = register("othermod:blade");
        Item epicFightBlade = register("epicfight:test_blade");
        // add names an exact id, remove drops the whole epicfight namespace by wildcard, and
        // sheath_remove drops only the iron sword's sheath while keeping the item.
        write("{\"add\": [\"othermod:blade\"], \"remove\": [\"epicfight:*\"], \"sheath_remove\": [\"minecraft:iron_sword\"]}");

        // reload returns a status text, and for a good file that text starts with "loaded".
        assertTrue(SheathAllowlist.reload().startsWith("loaded"));
        assertTrue(SheathAllowlist.isAllowed(blade));
        assertFalse(SheathAllowlist.isAllowed(epicFightBlade));
        // The iron sword stays allowed while its sheath is refused, and the diamond sword keeps
        // its sheath, so sheath_remove touches only the ids it lists.
        assertTrue(SheathAllowlist.isAllowed(Items.IRON_SWORD));
        assertFalse(SheathAllowlist.isSheathAllowed(Items.IRON_SWORD));
        assertTrue(SheathAllowlist.isSheathAllowed(Items.DIAMOND_SWORD));
    }

    @Test
    void invalidEntryFallsBackToDefaults() throws IOException {
        // "Not An Id" has spaces and capitals, so it is not a valid resource location and the
        // whole file is rejected.
        write("{\"remove\": [\"minecraft:*\"], \"add\": [\"Not An Id\"]}");

        assertTrue(SheathAllowlist.reload().startsWith("FILE INVALID"));
        // If the file's remove of minecraft:* had applied, this would fail; the iron sword is
        // allowed, so none of the bad file is used.
        assertTrue(SheathAllowlist.isAllowed(Items.IRON_SWORD));
        assertTrue(SheathAllowlist.isSheathAllowed(Items.IRON_SWORD));
    }
}
