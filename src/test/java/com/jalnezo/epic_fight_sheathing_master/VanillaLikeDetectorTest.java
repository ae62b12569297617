/*
 * Builds a resource pack in a temporary game folder for mymod items. Each item's model has the
 * vanilla handheld parent, and its texture is the iron sword recoloured red. The program is
 * started with items declared through --item id=CATEGORY, with an optional ",tinted" flag, and the
 * drawn lines are compared frame by frame. The sword with an unchanged silhouette gets the sword
 * sheath and an "auto-allowed" log line. The sword with one extra pixel, the tinted sword and the
 * AXE item get none. So does the sword when autoAllowVanillaLike is "OFF".
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vanilla look-alikes from a resource pack in the game folder get a sheath in EXACT mode. */
class VanillaLikeDetectorTest {
    @TempDir
    Path gameDir;

    /** A handheld model in resourcepacks/pack for mymod:name whose texture is the vanilla iron sword recoloured red. */
    private void recolouredSword(String name, boolean extraPixel) throws Exception {
        BufferedImage image;
        // The texture is read from the test classpath, and the test fails if it is not there.
        try (InputStream in = getClass().getResourceAsStream("/assets/minecraft/textures/item/iron_sword.png")) {
            image = ImageIO.read(in);
        }
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Every pixel with a non-zero alpha byte becomes opaque red, so the colours change
                // but the set of see-through pixels stays that of the iron sword.
                if (image.getRGB(x, y) >>> 24 != 0) image.setRGB(x, y, 0xFFC02020);
            }
        }
        // The bent-sword case relies on making pixel (0, 0) opaque to change that silhouette.
        if (extraPixel) image.setRGB(0, 0, 0xFFC02020);
        Path assets = gameDir.resolve("resourcepacks/pack/assets/mymod");
        Files.createDirectories(assets.resolve("models/item"));
        Files.createDirectories(assets.resolve("textures/item"));
        // layer0 names mymod:item/<name>, which resolves to the PNG written below in the same
        // pack.
        Files.writeString(assets.resolve("models/item/" + name + ".json"),
                "{\"parent\": \"minecraft:item/handheld\", \"textures\": {\"layer0\": \"mymod:item/" + name + "\"}}");
        ImageIO.write(image, "png", assets.resolve("textures/item/" + name + ".png").toFile());
    }

    @Test
    void recolouredSwordGetsTheSwordSheath() throws Exception {
        recolouredSword("ruby_sword", false);
        // Slot 1 is selected before the give, so the sword in slot 0 is idle.
        String out = HostRun.run(gameDir, List.of("--item", "mymod:ruby_sword=SWORD"), "select 1", "give 0 mymod:ruby_sword", "frame");
        // Within the one frame, the sheath is drawn before the sword.
        assertEquals(List.of("draw epic_fight_sheathing_master:sword_sheath\ndraw mymod:ruby_sword"),
                AllowlistDrawTest.frames(out), out);
        assertTrue(out.contains("[efsm] auto-allowed (vanilla look-alike, sword): mymod:ruby_sword\n"), out);
    }

    @Test
    void otherSilhouetteTintOrCategoryGetNoSheath() throws Exception {
        recolouredSword("bent_sword", true);
        recolouredSword("tinted_sword", false);
        recolouredSword("ruby_axe", false);
        // Each item has its own --item option, and each give replaces slot 0 before its own frame.
        String out = HostRun.run(gameDir, List.of("--item", "mymod:bent_sword=SWORD", "--item", "mymod:tinted_sword=SWORD,tinted",
                        "--item", "mymod:ruby_axe=AXE"), "select 1",
                "give 0 mymod:bent_sword", "frame", "give 0 mymod:tinted_sword", "frame", "give 0 mymod:ruby_axe", "frame");
        // Each frame draws only its item, with no sheath.
        assertEquals(List.of("draw mymod:bent_sword", "draw mymod:tinted_sword", "draw mymod:ruby_axe"),
                AllowlistDrawTest.frames(out), out);
        assertFalse(out.contains("auto-allowed"), out);
    }

    @Test
    void modeOffGivesNoSheath() throws Exception {
        recolouredSword("ruby_sword", false);
        Files.createDirectories(gameDir.resolve("config"));
        // The config is written before the run, so the program starts with the detector set to
        // "OFF".
        Files.writeString(gameDir.resolve("config/epic_fight_sheathing_master-common.toml"), "autoAllowVanillaLike = \"OFF\"\n");
        String out = HostRun.run(gameDir, List.of("--item", "mymod:ruby_sword=SWORD"), "select 1", "give 0 mymod:ruby_sword", "frame");
        assertEquals(List.of("draw mymod:ruby_sword"), AllowlistDrawTest.frames(out), out);
    }
}
