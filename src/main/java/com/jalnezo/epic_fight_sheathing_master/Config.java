package com.jalnezo.epic_fight_sheathing_master;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Settings of the sheathing display.
 *
 * <p>Every value is cached in a public static field, refreshed in {@link #onLoad}, and can be
 * changed at runtime through the setters, which write the entry, save it and update the cache.
 */
@Mod.EventBusSubscriber(modid = "epic_fight_sheathing_master", bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config
{
    /**
     * Entries are added to this builder by the static initializers below, top to bottom, so their
     * order here is their order in the config file.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue SHEATHE_TACHI_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to sheathe the tachi at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = upper-back position, Chest bone (Epic Fight default)")
            .define("sheatheTachiAtWaist", true);

    private static final ForgeConfigSpec.BooleanValue SHEATHE_UCHIGATANA_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to sheathe the katana (uchigatana) at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = upper-back position, Chest bone (Epic Fight default)")
            .define("sheatheUchigatanaAtWaist", true);

    private static final ForgeConfigSpec.BooleanValue SHEATHE_SWORD_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to sheathe vanilla swords at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = upper-back position, Chest bone (Epic Fight default)")
            .define("sheatheSwordAtWaist", true);

    /** Waist switch for the longsword (default is on the back). */
    private static final ForgeConfigSpec.BooleanValue SHEATHE_LONGSWORD_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to sheathe the longsword at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone",
                    "false = upper-back position, Chest bone (Epic Fight default) (default)")
            .define("sheatheLongswordAtWaist", false);

    /**
     * Switch for the bow to be at the waist (default is on the back).
     * Applies only to the bow; the crossbow is unaffected and always on the back.
     */
    private static final ForgeConfigSpec.BooleanValue SHEATHE_BOW_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the bow at the waist (true) or on the back (false). Crossbow is unaffected (always back).",
                    "true  = waist position, Torso bone",
                    "false = upper-back position, Chest bone (Epic Fight default) (default)")
            .define("sheatheBowAtWaist", false);

    /** Whether to play the clank sound when a sheath touches a block. */
    private static final ForgeConfigSpec.BooleanValue COLLISION_SOUND_ENABLED_ENTRY = BUILDER
            .comment(
                    "Whether to play the clank sound when a sheath touches a block.",
                    "true  = sound on (default)",
                    "false = sound off")
            .define("collisionSoundEnabled", true);

    /** Switch for having the greatsword at the waist (default is on the back). Independent of the longsword. */
    private static final ForgeConfigSpec.BooleanValue SHEATHE_GREATSWORD_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the greatsword at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone",
                    "false = upper-back position, Chest bone (Epic Fight default) (default)")
            .define("sheatheGreatswordAtWaist", false);

    /** EFN Air Tachi: where it is carried (true = waist, Torso bone / false = back, Chest bone). */
    private static final ForgeConfigSpec.BooleanValue EFN_AIR_TACHI_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Air Tachi at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("efnAirTachiAtWaist", true);

    /** EFN Co Tachi (blade + its own scabbard): waist switch. Both blade and scabbard follow this switch together. */
    private static final ForgeConfigSpec.BooleanValue EFN_CO_TACHI_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Co Tachi (blade + its own scabbard) at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("efnCoTachiAtWaist", true);

    /** EFN Sword of Pioneer (blade + its own scabbard): waist switch. Both blade and scabbard follow this switch together. */
    private static final ForgeConfigSpec.BooleanValue EFN_SWORD_OF_PIONEER_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Sword of Pioneer (blade + its own scabbard) at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("efnSwordOfPioneerAtWaist", true);

    /** EFN Ruins Greatsword: where it is carried. Unlike the Co Tachi, this one defaults to the back. */
    private static final ForgeConfigSpec.BooleanValue EFN_RUINS_GREATSWORD_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Ruins Greatsword at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone",
                    "false = back position, Chest bone (default)")
            .define("efnRuinsGreatswordAtWaist", false);

    /** EFN Warriors-BroadBlade: where it is carried (default is the waist). */
    private static final ForgeConfigSpec.BooleanValue EFN_BROADBLADE_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Warriors-BroadBlade at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("efnBroadbladeAtWaist", true);

    /**
     * EFN Ancient Sculk Twinblades: waist switch. true = one blade at each hip (Torso bone),
     * false = the two blades crossed on the back (Chest bone).
     */
    private static final ForgeConfigSpec.BooleanValue EFN_NF_DUAL_SWORD_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Ancient Sculk Twinblades (both blades) at the waist (true) or crossed on the back (false).",
                    "true  = waist position, one blade at each hip, Torso bone (default)",
                    "false = back position, the two blades crossed, Chest bone")
            .define("efnNfDualSwordAtWaist", true);

    /** EFN Exile Blade pair (Exsiliumgladius + Fire Exsiliumgladius): waist switch for both. */
    private static final ForgeConfigSpec.BooleanValue EFN_EXSILIUMGLADIUS_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the EFN Exile Blade pair (Exsiliumgladius + Fire Exsiliumgladius, both sides) at the waist (true) or on the back (false).",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("efnExsiliumgladiusAtWaist", true);

    /**
     * EFN Wild Claws: whether to show the WORN display, keeping the claws on both hands
     * all the time while they sit in an idle hotbar slot. Default off.
     */
    private static final ForgeConfigSpec.BooleanValue EFN_NF_CLAW_WORN_ENTRY = BUILDER
            .comment(
                    "Whether to show the EFN Wild Claws on both hands all the time while they sit in an idle hotbar slot (WORN display).",
                    "true  = shown on both hands (the hands are drawn deeper than the real ones, so held items can look off)",
                    "false = not shown (default)")
            .define("efnNfClawWorn", false);

    /**
     * Fist weapons that are plain gloves / knuckles: drawn on the hands all the time
     * while they sit in an idle hotbar slot. One glove per hand.
     */
    private static final ForgeConfigSpec.BooleanValue FIST_GLOVES_WORN_ENTRY = BUILDER
            .comment(
                    "Whether to show fist weapons that are plain gloves / knuckles (Epic Fight's glove and other FIST items drawn the same way) on both hands all the time (WORN display).",
                    "One glove = one hand: the first glove in an idle hotbar slot is shown on the right hand, a second one on the left hand (both hands only with two gloves).",
                    "true  = shown",
                    "false = not shown (default)")
            .define("fistGlovesWorn", false);

    /** WOM Evil Tachi: where it is carried. Own switch, separate from the Epic Fight tachi setting. */
    private static final ForgeConfigSpec.BooleanValue WOM_EVIL_TACHI_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the Weapons of Miracles Evil Tachi at the waist (true) or on the back (false).",
                    "It is an ordinary tachi in looks, so it has its own switch separate from the Epic Fight tachi one.",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("womEvilTachiAtWaist", true);

    /** WOM Hollow Longsword: where it is carried. Own switch, separate from the Epic Fight longsword setting. */
    private static final ForgeConfigSpec.BooleanValue WOM_HOLLOW_LONGSWORD_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the Weapons of Miracles Hollow Longsword at the waist (true) or on the back (false).",
                    "It is a longsword in Epic Fight's terms, but has its own switch separate from the Epic Fight longsword one.",
                    "true  = waist position, Torso bone",
                    "false = back position, Chest bone (default)")
            .define("womHollowLongswordAtWaist", false);

    /** WOM Herrscher: where it is carried. Own switch, separate from the Epic Fight sword setting. */
    private static final ForgeConfigSpec.BooleanValue WOM_HERRSCHER_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the Weapons of Miracles Herrscher at the waist (true) or on the back (false).",
                    "It is a sword in Epic Fight's terms, but has its own switch separate from the Epic Fight sword one.",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("womHerrscherAtWaist", true);

    /** WOM Satsujin: drawn with its own scabbard; this switch chooses between the waist and the back. */
    private static final ForgeConfigSpec.BooleanValue WOM_SATSUJIN_AT_WAIST_ENTRY = BUILDER
            .comment(
                    "Whether to carry the Weapons of Miracles Satsujin at the waist (true) or on the back (false).",
                    "It is drawn with its own scabbard, separate from the Epic Fight katana (uchigatana) setting.",
                    "true  = waist position, Torso bone (default)",
                    "false = back position, Chest bone")
            .define("womSatsujinAtWaist", true);

    /**
     * EFN Murasama and HF-BLADE: start in the sheathed state the moment they are taken
     * into the hand. This is a game-state change read by whichever side runs the game logic.
     */
    private static final ForgeConfigSpec.BooleanValue EFN_MURASAMA_SHEATH_ON_EQUIP_ENTRY = BUILDER
            .comment(
                    "EFN Murasama and HF-BLADE: start in the sheathed state the moment they are taken into the hand (EFN itself starts them drawn).",
                    "This changes the game state (server side): it uses EFN own sheath state, so the sheathed idle / walk / run animations apply from the start.",
                    "Read by whichever side runs the game logic (the dedicated server, or the single-player world). Without this mod on the server the setting has no effect.",
                    "true  = sheathed on equip",
                    "false = EFN default (drawn on equip) (default)")
            .define("efnMurasamaSheathOnEquip", false);

    /**
     * Mode for automatically giving a sheath to plain recolours of vanilla tools and swords.
     * <ul>
     *   <li>OFF: only the allowlist file decides the sheath.</li>
     *   <li>EXACT: the item must match its vanilla item pixel-for-pixel (same
     *       parent, same texture size, same non-transparent pixels) and be the
     *       same Epic Fight category as the vanilla item.</li>
     * </ul>
     */
    public enum AutoAllowMode { OFF, EXACT }
    /**
     * The default EXACT matches the initial value of the autoAllowMode cache field, so reads
     * before the first load see the same mode as after it.
     */
    private static final ForgeConfigSpec.EnumValue<AutoAllowMode> AUTO_ALLOW_MODE_ENTRY = BUILDER
            .comment(
                    "Automatically give a sheath to weapons that are shown (body list) but are not on the sheath list of the allowlist file, when they are plain recolours of a vanilla sword / pickaxe / axe / shovel / hoe.",
                    "This only decides the sheath: a weapon (anything Epic Fight treats as a weapon) is shown either way, and an item that fails here is shown without a sheath.",
                    "OFF   = only the allowlist file decides the sheath",
                    "EXACT = same model parent (item/handheld), same texture size and exactly the same non-transparent pixels as the vanilla item, no tint, no custom renderer, and Epic Fight classifies it in the same category (default)",
                    "'remove' entries of the allowlist file always win. Automatically allowed items are written to the log ('auto-allowed').")
            .defineEnum("autoAllowVanillaLike", AutoAllowMode.EXACT);

    /**
     * The validator accepts only Integer elements from 0 to 8, the same range that toFlags and
     * setIdleSlot accept. The default List.of(0) matches the initial idleSlotFlags array, so the
     * cache and the entry agree before the first load.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> IDLE_SLOTS_ENTRY = BUILDER
            .comment(
                    "Hotbar slots (0-8, 0 = leftmost slot) whose weapons are shown on the body while not held.",
                    "Multiple slots can be listed, e.g. [0, 1]. Default: [0]")
            .defineList("idleSlots",
                    List.of(0),
                    o -> o instanceof Integer i && i >= 0 && i <= 8);

    /**
     * Must stay after every define call: an entry defined after build() would not be part of this
     * spec. The static initializers run in field order, so moving this line above an entry leaves
     * that entry out.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();

    // ---- Runtime read cache ----
    // Cached copies of the entries, refreshed in onLoad and by the setters.

    /** Whether to sheathe the tachi at the waist. */
    public static boolean sheatheTachiAtWaist = true;
    /** Whether to sheathe the katana at the waist. */
    public static boolean sheatheUchigatanaAtWaist = true;
    /** Whether to sheathe vanilla swords at the waist. */
    public static boolean sheatheSwordAtWaist = true;
    /** Whether to sheathe the longsword at the waist. */
    public static boolean sheatheLongswordAtWaist = false;
    /** Whether to carry the bow at the waist.
     *  Applies only to the bow; the crossbow is fixed to the back. */
    public static boolean sheatheBowAtWaist = false;
    /** Whether to sheathe the greatsword at the waist. Independent of the longsword. */
    public static boolean sheatheGreatswordAtWaist = false;
    /** Whether to play the collision sound. */
    public static boolean collisionSoundEnabled = true;
    /** EFN Air Tachi: where it is carried (true = waist / false = back). */
    public static boolean efnAirTachiAtWaist = true;
    /** EFN Co Tachi: where it is carried (blade + its own scabbard, the two move together). */
    public static boolean efnCoTachiAtWaist = true;
    /** EFN Sword of Pioneer: where it is carried (blade + its own scabbard, the two move together). */
    public static boolean efnSwordOfPioneerAtWaist = true;
    /** EFN Ruins Greatsword: where it is carried (default is on the back). */
    public static boolean efnRuinsGreatswordAtWaist = false;
    /** EFN Warriors-BroadBlade: where it is carried. */
    public static boolean efnBroadbladeAtWaist = true;
    /** EFN Exile Blade pair: both sides at the waist vs on the back. */
    public static boolean efnExsiliumgladiusAtWaist = true;
    /** EFN Ancient Sculk Twinblades: both sides at the waist vs crossed on the back. */
    public static boolean efnNfDualSwordAtWaist = true;
    /** EFN Wild Claws: show the WORN display (claws on both hands while in an idle hotbar slot). */
    public static boolean efnNfClawWorn = false;
    /** Fist gloves / knuckles: show them on the hands all the time while they sit in an idle hotbar slot. */
    public static boolean fistGlovesWorn = false;
    /** WOM Evil Tachi: where it is carried (own switch separate from the Epic Fight tachi setting). */
    public static boolean womEvilTachiAtWaist = true;
    /** WOM Hollow Longsword: where it is carried (own switch separate from the Epic Fight longsword setting). */
    public static boolean womHollowLongswordAtWaist = false;
    /** WOM Herrscher: where it is carried (own switch separate from the Epic Fight sword setting). */
    public static boolean womHerrscherAtWaist = true;
    /** WOM Satsujin: where it is carried (own scabbard, own switch separate from the Epic Fight katana setting). */
    public static boolean womSatsujinAtWaist = true;
    /** EFN Murasama / HF-BLADE: start sheathed on equip (read by the game logic side). */
    public static volatile boolean efnMurasamaSheathOnEquip = false;
    /** Current auto-allow mode for vanilla-like recolours. */
    public static volatile AutoAllowMode autoAllowMode = AutoAllowMode.EXACT;

    /**
     * Waist switch for an EFN mesh weapon. {@code prefix} is {@code "efn.<name>"};
     * for the claws it returns the WORN switch instead. Unknown prefixes give {@code true}.
     */
    public static boolean isMeshWeaponAtWaist(String prefix) {
        // A switch on a String throws NullPointerException for a null prefix. Any prefix not
        // listed here falls to the default and gives true, so it is treated as carried at the
        // waist.
        return switch (prefix) {
            case "efn.nf_dual_sword" -> efnNfDualSwordAtWaist;
            case "efn.air_tachi"         -> efnAirTachiAtWaist;
            case "efn.co_tachi"          -> efnCoTachiAtWaist;
            case "efn.ruinsgreatsword"   -> efnRuinsGreatswordAtWaist;
            case "efn.broadblade"        -> efnBroadbladeAtWaist;
            case "efn.sword_of_pioneer"  -> efnSwordOfPioneerAtWaist;
            case "efn.exsiliumgladius"   -> efnExsiliumgladiusAtWaist;
            // The claws have no waist switch. This case returns the WORN switch, so true means the
            // claws are shown on both hands, not that they sit at the hip.
            case "efn.nf_claw"           -> efnNfClawWorn;
            default -> true;
        };
    }

    /** EFN mesh weapon: write the switch to its config entry (saved immediately) and to the cache. Unknown prefixes are ignored. */
    public static void setMeshWeaponAtWaist(String prefix, boolean value) {
        // Each branch writes the entry, saves the file, then updates the cache, the same order as
        // the other setters. A null or unknown prefix matches no branch and is ignored, so nothing
        // is saved.
        if ("efn.air_tachi".equals(prefix))          { EFN_AIR_TACHI_AT_WAIST_ENTRY.set(value);   EFN_AIR_TACHI_AT_WAIST_ENTRY.save();   efnAirTachiAtWaist = value; }
        else if ("efn.co_tachi".equals(prefix))       { EFN_CO_TACHI_AT_WAIST_ENTRY.set(value);   EFN_CO_TACHI_AT_WAIST_ENTRY.save();   efnCoTachiAtWaist = value; }
        else if ("efn.sword_of_pioneer".equals(prefix)){ EFN_SWORD_OF_PIONEER_AT_WAIST_ENTRY.set(value); EFN_SWORD_OF_PIONEER_AT_WAIST_ENTRY.save(); efnSwordOfPioneerAtWaist = value; }
        else if ("efn.ruinsgreatsword".equals(prefix)){ EFN_RUINS_GREATSWORD_AT_WAIST_ENTRY.set(value); EFN_RUINS_GREATSWORD_AT_WAIST_ENTRY.save(); efnRuinsGreatswordAtWaist = value; }
        else if ("efn.broadblade".equals(prefix))    { EFN_BROADBLADE_AT_WAIST_ENTRY.set(value);  EFN_BROADBLADE_AT_WAIST_ENTRY.save();  efnBroadbladeAtWaist = value; }
        else if ("efn.nf_dual_sword".equals(prefix))  { EFN_NF_DUAL_SWORD_AT_WAIST_ENTRY.set(value); EFN_NF_DUAL_SWORD_AT_WAIST_ENTRY.save(); efnNfDualSwordAtWaist = value; }
        else if ("efn.exsiliumgladius".equals(prefix)){ EFN_EXSILIUMGLADIUS_AT_WAIST_ENTRY.set(value); EFN_EXSILIUMGLADIUS_AT_WAIST_ENTRY.save(); efnExsiliumgladiusAtWaist = value; }
        else if ("efn.nf_claw".equals(prefix))       { EFN_NF_CLAW_WORN_ENTRY.set(value); EFN_NF_CLAW_WORN_ENTRY.save(); efnNfClawWorn = value; }
    }

    /** WOM Hollow Longsword: waist switch setter (saved immediately). */
    public static void setWomHollowLongswordAtWaist(boolean value) {
        // The WOM setters use the same set, save, cache order. Each call writes the config file
        // once.
        WOM_HOLLOW_LONGSWORD_AT_WAIST_ENTRY.set(value); WOM_HOLLOW_LONGSWORD_AT_WAIST_ENTRY.save(); womHollowLongswordAtWaist = value;
    }
    /** WOM Satsujin: waist switch setter (saved immediately). */
    public static void setWomSatsujinAtWaist(boolean value) {
        WOM_SATSUJIN_AT_WAIST_ENTRY.set(value); WOM_SATSUJIN_AT_WAIST_ENTRY.save(); womSatsujinAtWaist = value;
    }
    /** WOM Herrscher: waist switch setter (saved immediately). */
    public static void setWomHerrscherAtWaist(boolean value) {
        WOM_HERRSCHER_AT_WAIST_ENTRY.set(value); WOM_HERRSCHER_AT_WAIST_ENTRY.save(); womHerrscherAtWaist = value;
    }
    /** WOM Evil Tachi: waist switch setter (saved immediately). */
    public static void setWomEvilTachiAtWaist(boolean value) {
        WOM_EVIL_TACHI_AT_WAIST_ENTRY.set(value); WOM_EVIL_TACHI_AT_WAIST_ENTRY.save(); womEvilTachiAtWaist = value;
    }

    /** Volatile snapshot of the idle slots (9 elements, replaced as a whole on change). */
    private static volatile boolean[] idleSlotFlags = {true, false, false, false, false, false, false, false, false};

    /** {@code true} if the weapon in hotbar slot {@code slot} should be displayed on the body when not held. */
    public static boolean isIdleSlot(int slot)
    {
        // The volatile array is read once into a local, so the bounds check and the index use the
        // same array even if setIdleSlot or onLoad swaps in a new one meanwhile.
        boolean[] flags = idleSlotFlags;
        // A slot outside 0..8, including a negative one, gives false instead of throwing.
        return slot >= 0 && slot < flags.length && flags[slot];
    }

    /** A new list of the currently idle slots. */
    public static List<Integer> getIdleSlots()
    {
        // This reads the same single snapshot as isIdleSlot. The list comes out in ascending slot
        // order, so flags set for slots 2 and 0 give [0, 2].
        boolean[] flags = idleSlotFlags;
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < flags.length; i++) if (flags[i]) result.add(i);
        return result;
    }

    /**
     * Always returns a new 9-element array and never changes an array that readers may already
     * hold.
     */
    private static boolean[] toFlags(List<? extends Integer> slots)
    {
        boolean[] flags = new boolean[9];
        // Null and out-of-range elements are skipped. Duplicates collapse into one flag, so [1, 1,
        // 3] marks only slots 1 and 3. An empty list leaves no slot idle.
        for (Integer s : slots) if (s != null && s >= 0 && s < 9) flags[s] = true;
        return flags;
    }

    /**
     * Handles load and reload events for this mod's configs. No check is made of which config
     * fired, so every event re-reads all entries and overwrites any cached values.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event)
    {
        // Refresh the read caches on load / reload.
        sheatheTachiAtWaist      = SHEATHE_TACHI_AT_WAIST_ENTRY.get();
        sheatheUchigatanaAtWaist = SHEATHE_UCHIGATANA_AT_WAIST_ENTRY.get();
        sheatheSwordAtWaist      = SHEATHE_SWORD_AT_WAIST_ENTRY.get();
        sheatheLongswordAtWaist  = SHEATHE_LONGSWORD_AT_WAIST_ENTRY.get();
        sheatheBowAtWaist        = SHEATHE_BOW_AT_WAIST_ENTRY.get();
        sheatheGreatswordAtWaist = SHEATHE_GREATSWORD_AT_WAIST_ENTRY.get();
        collisionSoundEnabled    = COLLISION_SOUND_ENABLED_ENTRY.get();
        efnAirTachiAtWaist       = EFN_AIR_TACHI_AT_WAIST_ENTRY.get();
        efnCoTachiAtWaist        = EFN_CO_TACHI_AT_WAIST_ENTRY.get();
        efnSwordOfPioneerAtWaist = EFN_SWORD_OF_PIONEER_AT_WAIST_ENTRY.get();
        efnRuinsGreatswordAtWaist= EFN_RUINS_GREATSWORD_AT_WAIST_ENTRY.get();
        efnExsiliumgladiusAtWaist= EFN_EXSILIUMGLADIUS_AT_WAIST_ENTRY.get();
        efnNfDualSwordAtWaist    = EFN_NF_DUAL_SWORD_AT_WAIST_ENTRY.get();
        efnBroadbladeAtWaist     = EFN_BROADBLADE_AT_WAIST_ENTRY.get();
        efnNfClawWorn            = EFN_NF_CLAW_WORN_ENTRY.get();
        womEvilTachiAtWaist      = WOM_EVIL_TACHI_AT_WAIST_ENTRY.get();
        womHollowLongswordAtWaist= WOM_HOLLOW_LONGSWORD_AT_WAIST_ENTRY.get();
        womHerrscherAtWaist      = WOM_HERRSCHER_AT_WAIST_ENTRY.get();
        womSatsujinAtWaist       = WOM_SATSUJIN_AT_WAIST_ENTRY.get();
        fistGlovesWorn           = FIST_GLOVES_WORN_ENTRY.get();
        efnMurasamaSheathOnEquip = EFN_MURASAMA_SHEATH_ON_EQUIP_ENTRY.get();
        // This is assigned before SheathAllowlist.clearCaches() runs. If the cleared caches are
        // rebuilt using this mode, moving the line below the clear would let them refill under the
        // old mode.
        autoAllowMode            = AUTO_ALLOW_MODE_ENTRY.get();
        // Discard cached allowlist results so the new settings take effect immediately.
        SheathAllowlist.clearCaches();
        // The new array is built in full and then published with one volatile write, so readers
        // see either the old slots or the new ones, never a half-filled array.
        idleSlotFlags            = toFlags(IDLE_SLOTS_ENTRY.get());
    }

    // ---- Immediate-effect setters: set the entry, save it, update the cache ----

    public static void setSheatheTachiAtWaist(boolean value)
    {
        // set() changes the in-memory entry and save() writes it to the file, so the choice
        // survives a restart. The cache field is written last, so the value read at runtime
        // changes only after the entry holds it.
        SHEATHE_TACHI_AT_WAIST_ENTRY.set(value); SHEATHE_TACHI_AT_WAIST_ENTRY.save(); sheatheTachiAtWaist = value;
    }
    public static void setSheatheUchigatanaAtWaist(boolean value)
    {
        SHEATHE_UCHIGATANA_AT_WAIST_ENTRY.set(value); SHEATHE_UCHIGATANA_AT_WAIST_ENTRY.save(); sheatheUchigatanaAtWaist = value;
    }
    public static void setSheatheSwordAtWaist(boolean value)
    {
        SHEATHE_SWORD_AT_WAIST_ENTRY.set(value); SHEATHE_SWORD_AT_WAIST_ENTRY.save(); sheatheSwordAtWaist = value;
    }
    public static void setSheatheLongswordAtWaist(boolean value)
    {
        SHEATHE_LONGSWORD_AT_WAIST_ENTRY.set(value); SHEATHE_LONGSWORD_AT_WAIST_ENTRY.save(); sheatheLongswordAtWaist = value;
    }
    public static void setSheatheBowAtWaist(boolean value)
    {
        SHEATHE_BOW_AT_WAIST_ENTRY.set(value); SHEATHE_BOW_AT_WAIST_ENTRY.save(); sheatheBowAtWaist = value;
    }
    /**
     * The cache field is volatile, so a value written here is seen by another thread that reads
     * efnMurasamaSheathOnEquip.
     */
    public static void setEfnMurasamaSheathOnEquip(boolean value)
    {
        EFN_MURASAMA_SHEATH_ON_EQUIP_ENTRY.set(value); EFN_MURASAMA_SHEATH_ON_EQUIP_ENTRY.save(); efnMurasamaSheathOnEquip = value;
    }
    public static void setFistGlovesWorn(boolean value)
    {
        FIST_GLOVES_WORN_ENTRY.set(value); FIST_GLOVES_WORN_ENTRY.save(); fistGlovesWorn = value;
    }
    public static void setSheatheGreatswordAtWaist(boolean value)
    {
        SHEATHE_GREATSWORD_AT_WAIST_ENTRY.set(value); SHEATHE_GREATSWORD_AT_WAIST_ENTRY.save(); sheatheGreatswordAtWaist = value;
    }
    /** Sets one slot idle or not, keeping the other slots, and persists the list. Out-of-range slots are ignored. */
    public static void setIdleSlot(int slot, boolean idle)
    {
        // Uses the same 0..8 range as the list validator. Out-of-range slots return before
        // anything is written or saved.
        if (slot < 0 || slot >= 9) return;
        // Clones the array instead of changing it in place, because readers may hold the current
        // array from a plain read. They keep a consistent view until the swap on the next line.
        boolean[] flags = idleSlotFlags.clone();
        flags[slot] = idle;
        // The new flags are published before the list is rebuilt, so getIdleSlots below reads
        // them. Unlike onLoad, this setter does not call SheathAllowlist.clearCaches().
        idleSlotFlags = flags;
        // The saved list comes from the flags, so it is ascending and free of duplicates. For
        // example, with only slot 0 idle, setIdleSlot(2, true) saves [0, 2], and setIdleSlot(0,
        // false) after that saves [2].
        List<Integer> slots = getIdleSlots();
        IDLE_SLOTS_ENTRY.set(slots);
        IDLE_SLOTS_ENTRY.save();
    }
    /**
     * Uses the same set, save, cache order as the other setters, so the sound switch takes effect
     * at once and is kept in the file.
     */
    public static void setCollisionSoundEnabled(boolean value)
    {
        COLLISION_SOUND_ENABLED_ENTRY.set(value); COLLISION_SOUND_ENABLED_ENTRY.save(); collisionSoundEnabled = value;
    }
}
