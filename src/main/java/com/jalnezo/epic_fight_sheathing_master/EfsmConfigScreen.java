/*
 * Builds the client-side settings screen. init keeps the tabs in ALL_TABS whose mod is loaded and
 * draws a tab bar when more than one remains. It then fills a scrolling RowList with the selected
 * tab's weapon toggles, a collision-sound toggle and nine hotbar idle-slot buttons. Each toggle
 * reads Config through a getter, writes the flipped value through a setter and relabels itself, so
 * a toggle never rebuilds the screen. A tab click stores its id in the static selectedTabId and
 * rebuilds the widgets, which runs init again; Done returns to the parent screen.
 */
package com.jalnezo.epic_fight_sheathing_master;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Config screen. Shows only the tabs whose mod is loaded:
 *   - Vanilla + Epic Fight always
 *   - the "efn" and "wom" tabs only when that mod is loaded
 *
 * Vanilla + Epic Fight rows are named by weapon category; mod weapon rows are named by their
 * item name. Every toggle button shows its current choice in its label and flips it in place.
 */
@OnlyIn(Dist.CLIENT)
public class EfsmConfigScreen extends Screen {

    /**
     * Height of every list entry; the 20-pixel buttons leave a 4-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * List top used only when the tab bar is hidden.
     */
    private static final int LIST_TOP = 32;
    /**
     * Space kept below the list for the Done button, which sits 6 pixels into this bar.
     */
    private static final int BOTTOM_BAR_HEIGHT = 30;

    /**
     * Prefix for this screen's translation keys, e.g. LANG + "idle_slots" or LANG +
     * "toggle.carry".
     */
    private static final String LANG = "gui.epic_fight_sheathing_master.";

    /**
     * With the tab bar shown the list starts below it at 28 + 20 + 6 = 54 instead of LIST_TOP.
     */
    private static final int TAB_TOP = 28;
    private static final int TAB_HEIGHT = 20;

    /**
     * id must match a case in buildTabRows; labelModIds supply the button text; a null modId makes
     * the tab available in every case.
     */
    private record Tab(String id, List<String> labelModIds, String modId) {
        boolean available() {
            return this.modId == null || ModList.get().isLoaded(this.modId);
        }

        String label() {
            // Joins the display names with " + ", so the vanilla tab shows the names of
            // "minecraft" and "epicfight" separated by a plus sign.
            return String.join(" + ", this.labelModIds.stream().map(EfsmConfigScreen::modName).toList());
        }
    }

    /**
     * List order is the left-to-right tab order. The vanilla tab has a null modId and always
     * passes the filter in init, so that list is never empty and tabs.get(0) always has an
     * element.
     */
    private static final List<Tab> ALL_TABS = List.of(
            new Tab("vanilla", List.of("minecraft", "epicfight"), null),
            new Tab("efn", List.of("efn"), "efn"),
            new Tab("wom", List.of("wom"), "wom"));

    /**
     * Falls back to the raw id when no mod with that id is loaded, so a label is always produced.
     */
    private static String modName(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(modId);
    }

    /**
     * A weapon item's in-game name with formatting codes stripped, or the raw registry id when
     * the item is not registered.
     */
    private static Component itemName(String itemId) {
        // Both a null result and air are treated as the item not being registered.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        if (item == null || item == Items.AIR) return Component.literal(itemId); // mod absent: raw id is an honest fallback
        // Strips formatting codes from the stack's hover name so coloured item names render as
        // plain text in the button label.
        return Component.literal(ChatFormatting.stripFormatting(new ItemStack(item).getHoverName().getString()));
    }

    /**
     * A category name taken from Epic Fight's weapon-category translations.
     */
    private static Component categoryName(String category) {
        // For example, "tachi" becomes the key epicfight.weapon_category.tachi.
        return Component.translatable("epicfight.weapon_category." + category);
    }

    /**
     * Static so the chosen tab survives rebuildWidgets and reopening the screen; it is the only
     * state shared between instances.
     */
    private static String selectedTabId = "vanilla";

    private final Screen parent;
    /**
     * Recreated on every init, so rows from a previous tab never carry over.
     */
    private RowList rowList;

    public EfsmConfigScreen(Screen parent) {
        super(Component.literal("Epic Fight Sheathing Master"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Only tabs whose mod is actually present
        List<Tab> tabs = ALL_TABS.stream().filter(Tab::available).toList();
        // Remember the last tab while the screen is reopened, but fall back
        // to the first available tab if that mod is no longer loaded.
        if (tabs.stream().noneMatch(t -> t.id().equals(selectedTabId))) {
            // Only reached when the remembered tab's mod is no longer loaded.
            selectedTabId = tabs.get(0).id();
        }
        // With just the vanilla tab there is nothing to switch to, so no tab bar is drawn and the
        // list starts higher.
        final boolean showTabs = tabs.size() > 1;

        final int listTop = showTabs ? TAB_TOP + TAB_HEIGHT + 6 : LIST_TOP;
        if (showTabs) {
            // Tabs split the width minus a 20-pixel margin, capped at 160. With width 400 and
            // three tabs each is 380 / 3 = 126; with two tabs 190 is capped to 160.
            final int tabWidth = Math.min(160, (this.width - 20) / tabs.size());
            // Centres the bar: for three 126-wide tabs on width 400, x starts at 200 - 189 = 11.
            int x = this.width / 2 - (tabWidth * tabs.size()) / 2;
            for (final Tab tab : tabs) {
                Button tabButton = Button.builder(Component.literal(tab.label()), b -> {
                            selectedTabId = tab.id();
                            // rebuildWidgets clears the widgets and calls init again, which reads
                            // the new selectedTabId.
                            rebuildWidgets(); // rebuild list for the newly selected tab
                        })
                        .bounds(x, TAB_TOP, tabWidth, TAB_HEIGHT)
                        .build();
                // Already-selected tab is disabled so the active tab is clear at a glance
                tabButton.active = !tab.id().equals(selectedTabId);
                // Registered as renderable, so super.render in render draws the tab buttons.
                this.addRenderableWidget(tabButton);
                x += tabWidth;
            }
        }

        // The list spans from listTop down to the top of the bottom bar.
        this.rowList = new RowList(this.minecraft, this.width, this.height, listTop, this.height - BOTTOM_BAR_HEIGHT, ROW_HEIGHT);
        // Added only as a listener, not as a renderable; render draws it explicitly before
        // super.render so the buttons are drawn over it.
        this.addWidget(this.rowList);

        // Must follow the creation of rowList, because the add calls go into it; the tab's rows
        // come before the shared settings below.
        buildTabRows(selectedTabId);

        // Collision sound toggle, its own row below the tab rows
        this.rowList.add(Row.spacer());
        final Button soundButton = Button.builder(soundLabel(Config.collisionSoundEnabled), button -> {
            // Reads the current value at click time rather than a captured copy, so each click
            // flips whatever Config holds.
            boolean newValue = !Config.collisionSoundEnabled;
            Config.setCollisionSoundEnabled(newValue);
            button.setMessage(soundLabel(newValue));
        }).bounds(this.width / 2 - 100, 0, 200, 20).build();
        this.rowList.add(new Row(List.of(soundButton)));

        // Idle slots: one toggle per hotbar slot
        this.rowList.add(Row.spacer());
        this.rowList.add(Row.label(Component.translatable(LANG + "idle_slots")));
        // One entry per hotbar slot, indexed 0 to 8.
        final AbstractWidget[] slotButtons = new AbstractWidget[9];
        for (int slot = 0; slot < 9; slot++) {
            final int s = slot;
            // Slot s sits at width/2 - 100 + 23s with width 22, so the nine buttons span 8 * 23 +
            // 22 = 206 pixels.
            slotButtons[s] = Button.builder(slotLabel(s, Config.isIdleSlot(s)), button -> {
                        boolean newValue = !Config.isIdleSlot(s);
                        Config.setIdleSlot(s, newValue);
                        button.setMessage(slotLabel(s, newValue));
                    })
                    .bounds(this.width / 2 - 100 + s * 23, 0, 22, 20)
                    .build();
        }
        // All nine slot buttons share one row, positioned by their x bounds.
        this.rowList.add(new Row(List.of(slotButtons)));

        // Placed in the bottom bar, outside the scrolling list, so it stays visible while the list
        // scrolls.
        AbstractWidget done = Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(this.width / 2 - 100, this.height - BOTTOM_BAR_HEIGHT + 6, 200, 20)
                .build();
        this.addRenderableWidget(done);
    }

    /**
     * Fill the scrolling list with the toggle rows for the given tab.
     */
    private void buildTabRows(String tabId) {
        // Any id other than "efn" or "wom" falls to the vanilla rows.
        switch (tabId) {
            case "efn": {
                // These rows read a dedicated Config field but write through setMeshWeaponAtWaist
                // with an "efn.<item>" key. The next click reads the field again, so the toggle
                // flips correctly only if that setter updates the same field.
                addToggleRow(itemName("efn:air_tachi"), "carry",
                        () -> Config.efnAirTachiAtWaist, v -> Config.setMeshWeaponAtWaist("efn.air_tachi", v));
                addToggleRow(itemName("efn:co_tachi"), "sheathe",
                        () -> Config.efnCoTachiAtWaist, v -> Config.setMeshWeaponAtWaist("efn.co_tachi", v));
                addToggleRow(itemName("efn:sword_of_pioneer"), "sheathe",
                        () -> Config.efnSwordOfPioneerAtWaist, v -> Config.setMeshWeaponAtWaist("efn.sword_of_pioneer", v));
                addToggleRow(itemName("efn:ruinsgreatsword"), "carry",
                        () -> Config.efnRuinsGreatswordAtWaist, v -> Config.setMeshWeaponAtWaist("efn.ruinsgreatsword", v));
                addToggleRow(itemName("efn:broadblade"), "carry",
                        () -> Config.efnBroadbladeAtWaist, v -> Config.setMeshWeaponAtWaist("efn.broadblade", v));
                addToggleRow(itemName("efn:nf_dual_sword"), "carry",
                        () -> Config.efnNfDualSwordAtWaist, v -> Config.setMeshWeaponAtWaist("efn.nf_dual_sword", v));
                // Uses a translation key instead of the item's registered name.
                addToggleRow(Component.translatable(LANG + "exile_blade"), "carry",
                        () -> Config.efnExsiliumgladiusAtWaist, v -> Config.setMeshWeaponAtWaist("efn.exsiliumgladius", v));
                // The "equip_sheathed" verb makes toggleLabel show on/off rather than waist/back.
                addToggleRow(Component.translatable(LANG + "murasama_group"), "equip_sheathed",
                        () -> Config.efnMurasamaSheathOnEquip, Config::setEfnMurasamaSheathOnEquip);
                // The "worn" verb also gives an on/off label.
                addToggleRow(itemName("efn:nf_claw"), "worn",
                        () -> Config.efnNfClawWorn, v -> Config.setMeshWeaponAtWaist("efn.nf_claw", v));
                break;
            }
            case "wom": {
                // Unlike most efn rows, each wom row writes through its own dedicated setter.
                addToggleRow(itemName("wom:evil_tachi"), "sheathe",
                        () -> Config.womEvilTachiAtWaist, Config::setWomEvilTachiAtWaist);
                addToggleRow(itemName("wom:hollow_longsword"), "sheathe",
                        () -> Config.womHollowLongswordAtWaist, Config::setWomHollowLongswordAtWaist);
                addToggleRow(itemName("wom:satsujin"), "sheathe",
                        () -> Config.womSatsujinAtWaist, Config::setWomSatsujinAtWaist);
                addToggleRow(itemName("wom:herrscher"), "carry",
                        () -> Config.womHerrscherAtWaist, Config::setWomHerrscherAtWaist);
                break;
            }
            // Also reached for any unrecognised tab id.
            default: { // vanilla + Epic Fight
                addToggleRow(categoryName("tachi"), "sheathe",
                        () -> Config.sheatheTachiAtWaist, Config::setSheatheTachiAtWaist);
                addToggleRow(categoryName("uchigatana"), "sheathe",
                        () -> Config.sheatheUchigatanaAtWaist, Config::setSheatheUchigatanaAtWaist);
                addToggleRow(categoryName("sword"), "carry",
                        () -> Config.sheatheSwordAtWaist, Config::setSheatheSwordAtWaist);
                addToggleRow(categoryName("longsword"), "carry",
                        () -> Config.sheatheLongswordAtWaist, Config::setSheatheLongswordAtWaist);
                // Uses the vanilla bow item's translation key.
                addToggleRow(Component.translatable("item.minecraft.bow"), "carry",
                        () -> Config.sheatheBowAtWaist, Config::setSheatheBowAtWaist);
                addToggleRow(Component.translatable(LANG + "greatsword"), "carry",
                        () -> Config.sheatheGreatswordAtWaist, Config::setSheatheGreatswordAtWaist);
                // The "worn" verb gives the glove row an on/off label.
                addToggleRow(Component.translatable(LANG + "glove"), "worn",
                        () -> Config.fistGlovesWorn, Config::setFistGlovesWorn);
                break;
            }
        }
    }

    /** A row whose button shows the weapon, the verb and the current choice, flipping the choice on click. */
    private void addToggleRow(Component label, String verb, BooleanSupplier getter, Consumer<Boolean> setter) {
        // The initial label reflects the value at build time; later changes come only through this
        // button's click handler.
        AbstractWidget button = Button.builder(toggleLabel(label, verb, getter.getAsBoolean()), b -> {
                    // Re-reads the getter on each click rather than keeping local state, so the
                    // button never drifts from Config.
                    boolean newValue = !getter.getAsBoolean();
                    setter.accept(newValue);
                    b.setMessage(toggleLabel(label, verb, newValue));
                })
                .bounds(this.width / 2 - 100, 0, 200, 20)
                .build();
        // Each toggle gets a row of its own.
        this.rowList.add(new Row(List.of(button)));
    }

    /** Label of the collision sound toggle, with its current on/off state. */
    private static Component soundLabel(boolean enabled) {
        // The on/off word is passed as an argument to the collision_sound translation.
        return Component.translatable(LANG + "collision_sound",
                Component.translatable(LANG + (enabled ? "on" : "off")));
    }

    /** Slot number, bracketed when the slot is an idle slot. */
    private static Component slotLabel(int slot, boolean idle) {
        // Slots are 0-based internally but shown as 1 to 9; idle slot 0 reads "[1]".
        String n = String.valueOf(slot + 1);
        return Component.literal(idle ? "[" + n + "]" : n);
    }

    /**
     * For "carry" with atWaist true the key is LANG + "toggle.carry", with the weapon label and
     * the "waist" translation as arguments; for "worn" with false the second argument is "off".
     */
    private static Component toggleLabel(Component weaponLabel, String verb, boolean atWaist) {
        // carry / sheathe toggle where the weapon rides; worn / equip_sheathed toggle on/off.
        String choice = (verb.equals("worn") || verb.equals("equip_sheathed"))
                ? (atWaist ? "on" : "off") : (atWaist ? "waist" : "back");
        return Component.translatable(LANG + "toggle." + verb, weaponLabel, Component.translatable(LANG + choice));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: background first, then the list, then the tab and Done buttons through
        // super.render, and finally the title at y 12 on top.
        this.renderBackground(guiGraphics);
        this.rowList.render(guiGraphics, mouseX, mouseY, partialTicks);
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        // Hands control back to the screen this one was opened from.
        this.minecraft.setScreen(this.parent);
    }

    // --- Scrolling list -------------------------------------------------------

    /** Vertical list of {@link Row}s. Scrolling is built into
     *  {@link ContainerObjectSelectionList} with no extra wiring. */
    private static class RowList extends ContainerObjectSelectionList<Row> {
        /**
         * y0 and y1 are the list's top and bottom edges; itemHeight is ROW_HEIGHT.
         */
        RowList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
            super(minecraft, width, height, y0, y1, itemHeight);
        }

        void add(Row row) {
            // Exposes addEntry so the outer screen can append rows.
            this.addEntry(row);
        }
    }

    /** A single list row holding zero or more widgets and an optional centered label. */
    private static class Row extends ContainerObjectSelectionList.Entry<Row> {
        /**
         * Widget x positions come from their builders; y is overwritten on each render.
         */
        private final List<AbstractWidget> widgets;
        private final Component label;

        Row(List<AbstractWidget> widgets) {
            this(widgets, null);
        }

        private Row(List<AbstractWidget> widgets, Component label) {
            this.widgets = widgets;
            this.label = label;
        }

        static Row spacer() {
            return new Row(List.of());
        }

        /** Section header row with centered text and no widgets. */
        static Row label(Component text) {
            return new Row(List.of(), text);
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovering, float partialTick) {
            // Label rows draw grey text, with 8 taken as the text height for vertical centring.
            if (this.label != null) {
                guiGraphics.drawCenteredString(Minecraft.getInstance().font, this.label,
                        left + width / 2, top + (height - 8) / 2, 0xA0A0A0);
            }
            for (AbstractWidget widget : this.widgets) {
                // Builders set y to 0, so each frame moves the widget to the row's current top;
                // without this the buttons would not follow scrolling.
                widget.setY(top);
                widget.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Lets the list forward clicks and keys to this row's buttons; spacer and label rows
            // return an empty list.
            return this.widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            // Accessibility narration covers the same widgets.
            return this.widgets;
        }
    }
}
