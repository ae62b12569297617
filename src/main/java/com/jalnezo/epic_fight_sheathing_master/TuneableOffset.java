/*
 * Holds named sets of position, rotation and scale values that can be changed at runtime and then
 * restored to the values they were built with. Each instance keeps one set of final defaults and
 * one set of public, writable live fields, and reset copies the defaults into the live fields. The
 * static REGISTRY maps string keys to instances and is filled once when the class loads. Within
 * that block the order of statements decides the final values, because put replaces an existing
 * entry while putIfAbsent keeps it.
 */
package com.jalnezo.epic_fight_sheathing_master;

import java.util.HashMap;
import java.util.Map;

public class TuneableOffset {

    /**
     * Final copies of the constructor arguments, kept unchanged so that reset can bring the live
     * fields back after any edits.
     */
    private final float defaultTx, defaultTy, defaultTz;
    private final float defaultRotX, defaultRotY, defaultRotZ;
    private final float defaultScale;

    /**
     * Live values that callers read and write directly. Any code holding an instance, such as one
     * taken from REGISTRY, sees every change made through that same instance.
     */
    public float tx, ty, tz;
    public float rotX, rotY, rotZ;
    public float scale;

    /**
     * Six-argument form that fixes scale at 1.0F. For example, "dagger_held" ends up with scale
     * 1.0, while "dagger" passes 0.7f to the full constructor.
     */
    public TuneableOffset(float tx, float ty, float tz,
                          float rotX, float rotY, float rotZ) {
        this(tx, ty, tz, rotX, rotY, rotZ, 1.0F);
    }

    /**
     * Full constructor including scale.
     */
    public TuneableOffset(float tx, float ty, float tz,
                          float rotX, float rotY, float rotZ,
                          float scale) {
        // All seven defaults must be assigned before reset() runs. If reset() were called first,
        // it would read the final fields before assignment and copy zeros into the live fields.
        this.defaultTx    = tx;
        this.defaultTy    = ty;
        this.defaultTz    = tz;
        this.defaultRotX  = rotX;
        this.defaultRotY  = rotY;
        this.defaultRotZ  = rotZ;
        this.defaultScale = scale;
        // Fills the live fields from the defaults, so a new instance starts with live values equal
        // to its arguments.
        reset();
    }

    /** Restore all values to their hardcoded defaults. */
    public void reset() {
        // Overwrites all seven live fields at once, so any runtime edits are lost. Calling it on
        // an unedited instance changes nothing.
        tx    = defaultTx;
        ty    = defaultTy;
        tz    = defaultTz;
        rotX  = defaultRotX;
        rotY  = defaultRotY;
        rotZ  = defaultRotZ;
        scale = defaultScale;
    }

    @Override
    public String toString() {
        // Prints the current live values, not the defaults, with four decimals each. For example,
        // tx 0.18f prints as "tx=0.1800". String.format uses the default locale, so the decimal
        // separator can be a comma on some systems.
        return String.format(
                "tx=%.4f  ty=%.4f  tz=%.4f  rotX=%.4f  rotY=%.4f  rotZ=%.4f  scale=%.4f",
                tx, ty, tz, rotX, rotY, rotZ, scale);
    }

    // =========================================================================
    // REGISTRY — every tuneable override key with hardcoded defaults.
    // =========================================================================

    public static final Map<String, TuneableOffset> REGISTRY = new HashMap<>();

    static {
        // ---- Dagger ----
        REGISTRY.put("dagger",              new TuneableOffset(0.18f, 0.05f, 0.0f, 0,0,0, 0.7f));
        // Mirrors "dagger" by flipping only the sign of tx (0.18f becomes -0.18f). It keeps the
        // same ty, tz and scale 0.7f.
        REGISTRY.put("dagger_offhand",      new TuneableOffset(-0.18f, 0.05f, 0.0f, 0,0,0, 0.7f));
        // Uses the six-argument constructor, so the scale is 1.0, unlike the 0.7f on the two
        // entries above.
        REGISTRY.put("dagger_held",         new TuneableOffset(0, 0.08f, 0.05f, 0,0,0));
        REGISTRY.put("dagger_offhand_held", new TuneableOffset(0, 0.08f, 0.05f, 0,0,0));
        REGISTRY.put("dagger_sheath_right", new TuneableOffset(0.18f, 0.18f, 0.03f, 0,0,0));

        // ---- Shared tachi family ----
        REGISTRY.put("uchigatana",        new TuneableOffset(-0.30f,  0.10f, -0.10f, 120,180,0));
        REGISTRY.put("uchigatana_offhand",new TuneableOffset(-0.30f,  0.03f, -0.10f, 100,180,10));
        // "wom.evil_tachi_waist" further down repeats these tx, tz and rotation values but uses ty
        // 0.150f instead of -0.200f.
        REGISTRY.put("tachi",             new TuneableOffset(-0.385f,-0.200f,-0.700f, 105,170,0));
        REGISTRY.put("tachi_ladder",      new TuneableOffset(-0.700f,-0.070f, 0.160f, 70, 150, 90));
        REGISTRY.put("tachi_sheath",      new TuneableOffset(0,0.35f,-0.13f, -34f, 270f, 203f));
        REGISTRY.put("tachi_sheath_waist",new TuneableOffset(0f, 0.3f, -0.35f, 96f, 90f, 40f));
        REGISTRY.put("tachi_back",        new TuneableOffset(0f, 0.3f, 0.78f, -60f, 180f, 0f));

        // ---- efn item configs ----
        REGISTRY.put("efn.air_tachi",  new TuneableOffset(0.00f, 0.000f,-0.200f, 0,0,0));
        REGISTRY.put("efn.co_tachi", new TuneableOffset(-0.04f, -0.007f, 0.400f, -2f, 0.0f, 0.0f));
        REGISTRY.put("efn.co_tachi_all", new TuneableOffset(0.0f, -0.160f, 0.35f, 0.0f, 0.0f, 0.0f));
        REGISTRY.put("efn.ruinsgreatsword",new TuneableOffset(-0.80f,-0.10f, 0.20f, 0, 90, 20));
        REGISTRY.put("efn.ruinsgreatsword_back",new TuneableOffset(-0.85f, 0.50f, 0, -60, 0, 180f));


        // shortsword
        for (String id : new String[]{"efn.nf_shortsword", "efn.nf_shortsword_2"}) {
            // Each loop pass builds a new instance, so the two ids start with equal values but can
            // be tuned separately.
            REGISTRY.put(id, new TuneableOffset(0.00f, 0.000f, -0.300f, 0,0,0));
        }
        // murasama / blade
        for (String id : new String[]{"efn.hf_murasama", "efn.hf_blade"}) {
            REGISTRY.put(id, new TuneableOffset(0.00f, 0.000f,0.000f, 0,0,0));
        }
        // yamato 4
        for (String id : new String[]{"efn.yamato_dmc_in_sheath", "efn.yamato_dmc4_in_sheath"}) {
            REGISTRY.put(id, new TuneableOffset(0.12f, 0.000f, 0.00f, 25, 10, 0f));
        }
        // nf_claw
        for (String id : new String[]{"efn.nf_claw", "efn.nf_claw_l"}) {
            REGISTRY.put(id, new TuneableOffset(0.00f,  0.00f,  0.00f, 0,0,0));
        }
        //kusabimaru
        REGISTRY.put("efn.kusabimaru", new TuneableOffset(0.0f, 0.0f, 0.0f, 0,0,0));

        //Longer Blades Start
        REGISTRY.put("efn.broadblade_ladder",new TuneableOffset( 0.80f,-0.100f, 0.200f, 240, 270, 200));
        REGISTRY.put("efn.broadblade",new TuneableOffset(0.00f, 0.05f, -0.35f, 0,0,0));
        REGISTRY.put("efn.broadblade_back",new TuneableOffset(-0.60f, 0.05f, 0,320,0,180));

        // nf_dual_sword
        REGISTRY.put("efn.nf_dual_sword", new TuneableOffset( -0.65f,  0f, -0.3f, 35, 0, 180));
        // Left-side partner of "efn.nf_dual_sword". It differs only in the sign of tx (-0.65f
        // becomes 0.65f).
        REGISTRY.put("efn.nf_dual_sword_l", new TuneableOffset(  0.65f, 0f, -0.3f, 35, 0, 180));

        REGISTRY.put("efn.nf_dual_sword_back", new TuneableOffset(-0.20f, 0.20f, 0f, -20f, 0f, 0f));
        REGISTRY.put("efn.nf_dual_sword_back_l", new TuneableOffset(-0.65f, 0.10f, 0f, -50f, 0f, 180f));

        // exsilium
        REGISTRY.put("efn.exsiliumgladius",           new TuneableOffset(0f, 0.10f, -0.20f, 0, 0, 0));
        REGISTRY.put("efn.exsiliumgladius_off",       new TuneableOffset(0f, 0.10f, -0.20f, 0, 0, 0));
        REGISTRY.put("efn.exsiliumgladius_back",      new TuneableOffset(-0.70f, 0.15f, 0f, -45, 0, 180));
        // Partner of the entry above, with both tx and rotZ sign-flipped (-0.70f to 0.70f, 180 to
        // -180).
        REGISTRY.put("efn.exsiliumgladius_back_off",  new TuneableOffset( 0.70f, 0.15f, 0f, -45, 0, -180));

        // back carry
        REGISTRY.put("efn.meen_spear_back", new TuneableOffset(0f, 0f, 0f, 0,0,0));
        REGISTRY.put("efn.crescent_moon_back", new TuneableOffset(0.00f, -0.65f, 0.00f, 95.00f, 0.00f, 0.00f));
        REGISTRY.put("efn.thornwheel_back",    new TuneableOffset(0.50f,  0.50f, 0.00f,  0,0,0));
        REGISTRY.put("efn.crimson_moon_back", new TuneableOffset(0.00f,  0.00f,  0.00f,  0,0,0));

        // nf_shortsword_sheath
        for (String id : new String[]{"efn.nf_shortsword_sheath", "efn.nf_shortsword_2_sheath"}) {
            REGISTRY.put(id, new TuneableOffset(0f, 0f, 0f, 0,0,0));
        }

        // Sword of Pioneer
        REGISTRY.put("efn.sword_of_pioneer", new TuneableOffset(0.0f, 0.06f, 0.02f, 1.00f, 0f, 0f));
        REGISTRY.put("efn.sword_of_pioneer_all", new TuneableOffset(0.0f, -0.050f, 0.15f, 0.0f, 0.0f, 0.0f));
        REGISTRY.put("efn.sword_of_pioneer_back", new TuneableOffset(-0.50f, 0.00f, 0.0f, -40.00f, 0.0f, 180.00f));



        // Tachi back carry
        REGISTRY.put("efn.co_tachi_back",  new TuneableOffset(-0.50f, 0.00f, 0.0f, -40.00f, 0.0f, 180.00f));
        // Uses the same seven values as "efn.co_tachi_back" and "efn.sword_of_pioneer_back", but
        // as separate instances, so editing one leaves the others unchanged.
        REGISTRY.put("efn.air_tachi_back", new TuneableOffset(-0.50f, 0.00f, 0.0f, -40.00f, 0.0f, 180.00f));

        // ---- Generic items ----
        REGISTRY.put("tool_waist",          new TuneableOffset(0,0,0, 0,0,0));
        // Plain "sword" keys are separate from the "cdmoveset.s_sword..." keys added below, so
        // values here do not carry over to those.
        REGISTRY.put("sword",               new TuneableOffset(-0.33f, 0.10f, -0.10f, 120,180,0));
        REGISTRY.put("sword_offhand",       new TuneableOffset( 0.32f,-0.10f, -0.30f, 100,180,0));
        REGISTRY.put("sword_back",          new TuneableOffset(0,0,0, 0,0,0));
        REGISTRY.put("sword_offhand_back",  new TuneableOffset(0.07f,0,0, 0,0,0));
        REGISTRY.put("sword_sheath",        new TuneableOffset(0.32f,-0.13f,-0.02f, 100,180,0));

        REGISTRY.put("longsword",           new TuneableOffset(-0.38f,-0.10f,-0.20f, 110,180,10));
        REGISTRY.put("longsword_offhand",   new TuneableOffset( 0.38f,-0.10f,-0.20f, 115,180,-10));
        REGISTRY.put("longsword_back",      new TuneableOffset(0f,    -0.25f,  0f,   -20f, 0f, 0f));
        REGISTRY.put("longsword_offhand_back",new TuneableOffset(0.05f,-0.25f,  0f,   -20f, 0f, 0f));
        REGISTRY.put("longsword_sheath",    new TuneableOffset(0.28f,-0.23f, 0.36f,  115,180,-10));

        REGISTRY.put("bow",                 new TuneableOffset(0.35f, -0.10f, 0f,  90, 0f, -13f));
        REGISTRY.put("greatsword",          new TuneableOffset( 0f,-0.1f,0f,  0,0,0));
        REGISTRY.put("greatsword_waist",    new TuneableOffset( 0.50f,-0.10f, 0.200f,  83f, 10f,90f));

        // cdmoveset weapon types: zero offsets unless already set
        for (String type : new String[]{"sword","longsword","greatsword","spear","tachi","dagger"}) {
            // Six types times four suffixes gives 24 keys, such as "cdmoveset.s_sword_back". None
            // of them is registered earlier, so putIfAbsent inserts a zero-offset instance for
            // each one.
            for (String suf : new String[]{"_back","_waist","_back_off","_waist_off"}) {
                REGISTRY.putIfAbsent("cdmoveset.s_" + type + suf,
                        new TuneableOffset(0f, 0f, 0f, 0,0,0));
            }
        }
        
        // This loop must run after the one above. Plain put replaces the four zero
        // "cdmoveset.s_longsword" entries just inserted, leaving each with ty -0.066f.
        for (String suf : new String[]{"_back","_waist","_back_off","_waist_off"}) {
            REGISTRY.put("cdmoveset.s_longsword" + suf,
                    new TuneableOffset(0f, -0.066f, 0f, 0,0,0));
        }
        // cdmoveset katanas
        for (String item : new String[]{"katana","phantom_katana","yamato"}) {
            // Three items times two locations gives six zero-offset keys. Later puts can still
            // replace them.
            for (String loc : new String[]{"_waist","_back"}) {
                REGISTRY.putIfAbsent("cdmoveset." + item + loc,
                        new TuneableOffset(0f, 0f, 0f, 0,0,0));
            }
        }
        // Plain put, so these values win even if the key had been registered earlier.
        REGISTRY.put("cdmoveset.great_tachi_model",            new TuneableOffset(0.00f, -0.020f, 0.022f, -1, 0, 0));
        REGISTRY.putIfAbsent("cdmoveset.great_tachi_all",      new TuneableOffset(0,0,0, 0,0,0));
        REGISTRY.putIfAbsent("cdmoveset.great_tachi_back",     new TuneableOffset(0,0,0, 0,0,0));
        // Replaces the zero "cdmoveset.yamato_waist" instance added by the katana loop, ending
        // with ty -0.10f, tz -0.10f and rotX 48.
        REGISTRY.put("cdmoveset.yamato_waist",                  new TuneableOffset(0.00f, -0.10f, -0.10f, 48, 0, 0));

        // The only non-zero value here is rotZ -0.5f. All other fields stay at zero, with scale
        // 1.0.
        REGISTRY.put("cdmoveset.katana_sheath",            new TuneableOffset(0.00f,  0.000f, 0.00f, 0,0,-0.5f));
        REGISTRY.put("cdmoveset.phantom_katana_sheath",    new TuneableOffset(0.00f, -0.018f, 0.02f, 0,0,0));

        // WOM items
        for (String item : new String[]{
                // WOM swords
                "agony","tormented_mind","ruine","ender_blaster","antitheus",
                "moonless","gesetz","napoleon","herrscher","solar",
                "nova","orbit","blackstar","satsujin","evil_tachi",
                // Staffs
                "wooden_staff","stone_staff","iron_staff","golden_staff",
                "diamond_staff","netherite_staff"}) {
            // Registers 21 "_back" keys with zero offsets. Several are replaced later by plain
            // puts, such as "wom.agony_back" at the end of the block.
            REGISTRY.put("wom." + item + "_back", new TuneableOffset(0,0,0, 0,0,0));
        }
        // WOM suffixes: zero offsets unless already set
        for (String item : new String[]{
                "ruine","herrscher",
                "hollow_longsword","iron_greataxe","golden_greataxe",
                "diamond_greataxe","netherite_greataxe"}) {
            // Seven items times four suffixes checks 28 keys. "wom.ruine_back" and
            // "wom.herrscher_back" already exist from the loop above, so those two keep their
            // current instances and the other 26 are inserted.
            for (String suf : new String[]{"_back","_waist","_back_off","_waist_off"}) {
                REGISTRY.putIfAbsent("wom." + item + suf, new TuneableOffset(0,0,0, 0,0,0));
            }
        }

        // Ruine
        REGISTRY.put("wom.ruine_back",           new TuneableOffset(0.00f, 0.000f,  1.10f, -50,0,0));

        // Ender Blaster
        REGISTRY.put("wom.ender_blaster_thigh",     new TuneableOffset(0.18f, -0.10f, 0.00f, 90f,0f,0f, 1f));
        // Mirror of the right-thigh entry, with tx flipped. Its explicit scale of 1f matches what
        // the six-argument constructor would give.
        REGISTRY.put("wom.ender_blaster_thigh_off", new TuneableOffset(-0.18f, -0.10f, 0.00f, 90f,0f,0f, 1f));
        // Moonless
        REGISTRY.put("wom.moonless_back",             new TuneableOffset(0.00f, 1.00f,  0.50f, 100f,0f, 0f));
        REGISTRY.put("wom.moonless_handle",           new TuneableOffset(0.30f,-0.25f, -0.10f, 120f,180f, 0f));
        REGISTRY.put("wom.moonless_bob",              new TuneableOffset(0.12f, 0.0385f, 0f, 0,0,0));
        // Hollow Longsword
        for (String suf : new String[]{"_back","_back_off"}) {
            // Replaces only the "_back" and "_back_off" instances inserted by the suffix loop.
            // "wom.hollow_longsword_waist" and "_waist_off" stay at zero.
            REGISTRY.put("wom.hollow_longsword" + suf, new TuneableOffset(0f, -0.20f, 0f, 0,0,0));
        }
        // Solar
        REGISTRY.put("wom.solar_back",                new TuneableOffset(0.00f, 0.400f, 1.27f, -90f, 0f, 0f));

        // Satsujin
        REGISTRY.put("wom.satsujin_back", new TuneableOffset(0.0f, 0.250f, 0.80f, 100.0f, 0.0f, 180.0f));
        REGISTRY.put("wom.satsujin_waist", new TuneableOffset(0.00f, 0.000f, 0.00f, 0,0,0));
        REGISTRY.put("wom.satsujin_sheath",            new TuneableOffset(0.00f, 0.000f, 0.00f, 0,0,0));

        // Herrscher
        REGISTRY.put("wom.herrscher_waist", new TuneableOffset(0f, -0.20f, -0.20f, 0,0,0));
        // Replaces "wom.herrscher_back" from the first WOM loop and "wom.herrscher_back_off" from
        // the suffix loop. Both end with ty -0.20f, tz -0.10f and rotX -15f.
        for (String suf : new String[]{"_back","_back_off"}) {
            REGISTRY.put("wom.herrscher" + suf, new TuneableOffset(0f, -0.20f, -0.10f, -15f,0,0));
        }
        // Gesetz
        REGISTRY.put("wom.gesetz_back",   new TuneableOffset(-0.10f, 0.0f, 0.20f, 120.0f,180.0f,0.0f));
        REGISTRY.put("wom.gesetz_handle",   new TuneableOffset(0,0,0, 0,0,0));

        REGISTRY.put("wom.orbit_back", new TuneableOffset(0.0f, -1.20f, 0.0f, 0,0,0));

        // Tormented Mind
        REGISTRY.put("wom.tormented_mind_back", new TuneableOffset(0,-0.24f,0, 0,0,0));

        REGISTRY.put("wom.blackstar_back", new TuneableOffset(0.00f, 0.200f,  0.00f,  33, 0, 0));

        REGISTRY.put("wom.napoleon_back", new TuneableOffset(0.00f,  -0.200f, 0.00f, 16f, 0.00f, 0.00f));

        // Evil_tachi
        REGISTRY.put("wom.evil_tachi_waist",         new TuneableOffset(-0.385f,  0.150f, -0.70f, 105,170,0));
        // Matches "tachi_ladder" except for ty, which is 0.130f here instead of -0.070f.
        REGISTRY.put("wom.evil_tachi_ladder",        new TuneableOffset(-0.70f,  0.130f,  0.16f,  70,150,90));
        REGISTRY.put("wom.evil_tachi_back",          new TuneableOffset(0.05f, -0.180f, -0.07f, 30.0f, 0.0f, 0.0f));

        // Nova
        REGISTRY.put("wom.nova_back", new TuneableOffset(0.15f, -0.20f, -0.10f, 20f, 15f, 6f));
        REGISTRY.put("wom.nova_back_off", new TuneableOffset(0.0f, 0.64f, 1.30f, 100.00f, 0.0f, 180.00f));

        // Like the other "wom.*_back" puts after the first WOM loop, this replaces the zero
        // instance that loop inserted, so its final values are ty -0.050f, tz 0.10f and rotX 7f.
        REGISTRY.put("wom.agony_back", new TuneableOffset(0.00f, -0.050f,  0.10f,  7f, 0.00f, 0.00f));
    }
}
