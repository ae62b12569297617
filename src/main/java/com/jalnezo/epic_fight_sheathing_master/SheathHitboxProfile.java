/*
 * Holds box dimensions as three float triples (half size, offset and step), plus an integer count,
 * and keeps a frozen copy of the constructor values beside the live ones. The constructor fills
 * both copies. The per-axis setters and setCount change only the live copy, and reset copies the
 * frozen values back. A static map, filled once when the class loads, binds string keys to
 * prebuilt instances that callers share, so a setter called on a looked-up entry affects every
 * later lookup of that key until reset is called. toString renders the live values for display.
 */
package com.jalnezo.epic_fight_sheathing_master;

import java.util.HashMap;
import java.util.Map;

public class SheathHitboxProfile {

    // 鞘の当たり判定サイズ・オフセット・ステップ・ヒット数を持つデータクラス
    // 鞘の当たり判定プロファイル

    // 初期値（デフォルト）
    private final float defHalfSizeX, defHalfSizeY, defHalfSizeZ;
    private final float defOffsetX,   defOffsetY,   defOffsetZ;
    private final float defStepX,     defStepY,     defStepZ;
    /**
     * These are final and only the constructor writes them, so reset always returns to exactly the
     * values the constructor received.
     */
    private final int   defCount;

    // 実際に使う現在値
    public volatile float halfSizeX, halfSizeY, halfSizeZ;
    /**
     * Any thread can read or write these public volatile fields directly, and each single write is
     * visible to later reads. Changing several fields is not atomic, though, so a reader may see
     * some axes updated and others not yet.
     */
    public volatile float offsetX,   offsetY,   offsetZ;
    public volatile float stepX,     stepY,     stepZ;
    /**
     * Only setCount clamps this to at least 1; the constructor and direct field writes store
     * whatever value they are given.
     */
    public volatile int   count;

    /**
     * Arguments come in the order half size x, y, z, then offset x, y, z, then step x, y, z, then
     * count. For example, the tachi entry passes 0.12 for each half size, zeros for the offset,
     * step (-0.35, -0.3, 0) and count 3.
     */
    public SheathHitboxProfile(
            float halfSizeX, float halfSizeY, float halfSizeZ,
            float offsetX,   float offsetY,   float offsetZ,
            float stepX,     float stepY,     float stepZ,
            int count) {
        // Each line seeds the default field and the live field from the same argument, so right
        // after construction, calling reset changes nothing.
        this.defHalfSizeX = halfSizeX; this.halfSizeX = halfSizeX;
        this.defHalfSizeY = halfSizeY; this.halfSizeY = halfSizeY;
        this.defHalfSizeZ = halfSizeZ; this.halfSizeZ = halfSizeZ;
        this.defOffsetX = offsetX; this.offsetX = offsetX;
        this.defOffsetY = offsetY; this.offsetY = offsetY;
        this.defOffsetZ = offsetZ; this.offsetZ = offsetZ;
        this.defStepX = stepX; this.stepX = stepX;
        this.defStepY = stepY; this.stepY = stepY;
        this.defStepZ = stepZ; this.stepZ = stepZ;
        this.defCount = count; this.count = count;
    }

    // ================================================================
    // リセット
    // ================================================================
    public void reset() {
        // Restores every live field to its constructor value, including count, whatever clamping
        // setCount has applied since.
        this.halfSizeX = defHalfSizeX; this.halfSizeY = defHalfSizeY; this.halfSizeZ = defHalfSizeZ;
        this.offsetX   = defOffsetX;   this.offsetY   = defOffsetY;   this.offsetZ   = defOffsetZ;
        this.stepX     = defStepX;     this.stepY     = defStepY;     this.stepZ     = defStepZ;
        this.count     = defCount;
    }

    // ================================================================
    // 個別設定
    // ================================================================
    public void setHalfSize(String axis, float value) {
        // Axis matching is exact and case-sensitive. "x", "y" and "z" each pick an axis, while any
        // other string such as "X" leaves every field unchanged with no error. A null axis throws
        // NullPointerException from the String switch.
        switch (axis) {
            case "x" -> this.halfSizeX = value;
            case "y" -> this.halfSizeY = value;
            case "z" -> this.halfSizeZ = value;
        }
    }

    /**
     * Uses the same axis matching as setHalfSize and stores the value without range checks, so the
     * negative offsets that many registry entries use are accepted here too.
     */
    public void setOffset(String axis, float value) {
        switch (axis) {
            case "x" -> this.offsetX = value;
            case "y" -> this.offsetY = value;
            case "z" -> this.offsetZ = value;
        }
    }

    /**
     * Follows the same axis rules as the other setters; zero and negative steps are stored as
     * given, and the registry itself contains both.
     */
    public void setStep(String axis, float value) {
        switch (axis) {
            case "x" -> this.stepX = value;
            case "y" -> this.stepY = value;
            case "z" -> this.stepZ = value;
        }
    }

    public void setCount(int value) {
        // Sets a floor of one: setCount(0) and setCount(-5) both store 1, while setCount(7) stores
        // 7.
        this.count = Math.max(1, value);
    }

    // ================================================================
    // 現在値表示
    // ================================================================
    @Override
    public String toString() {
        // Each float is printed with three decimals, so 0.12f shows as 0.120. String.format uses
        // the default locale, so on some systems the decimal separator may be a comma instead of a
        // point.
        return String.format(
            "halfSize=(%.3f, %.3f, %.3f) offset=(%.3f, %.3f, %.3f) step=(%.3f, %.3f, %.3f) count=%d",
            halfSizeX, halfSizeY, halfSizeZ,
            offsetX,   offsetY,   offsetZ,
            stepX,     stepY,     stepZ,
            count
        );
    }

    // 武器キーごとの組み込みプロファイル
    public static final Map<String, SheathHitboxProfile> REGISTRY = new HashMap<>();

    static {
        // 標準武器
        REGISTRY.put("tachi",                              new SheathHitboxProfile(0.12f, 0.12f, 0.12f, 0f, 0f, 0f, -0.35f, -0.3f, 0f, 3));
        // Keys are plain strings, some with a dot-separated prefix, and a lookup must match a key
        // exactly. put replaces any earlier entry that has the same key.
        REGISTRY.put("uchigatana",                         new SheathHitboxProfile(0.1f, 0.12f, 0.12f, 0f, 0f, -0.1f, 0f, -0.45f, -0.01f, 3));
        REGISTRY.put("sword",                              new SheathHitboxProfile(0.12f, 0.12f, 0.12f, 0f, 0f, 0f, 0f, 0.3f, -0.05f, 3));
        REGISTRY.put("longsword",                          new SheathHitboxProfile(0.12f, 0.12f, 0.12f, 0f, 0f, 0f, 0f, 0.5f, 0.07f, 3));
        REGISTRY.put("greatsword",                         new SheathHitboxProfile(0.15f, 0.15f, 0.15f, 0f, -0.5f, 0f, 0f, 0.3f, -0.05f, 7));

        // efn武器
        REGISTRY.put("efn.air_tachi",                      new SheathHitboxProfile(0.1f, 0.1f, 0.1f, 0f, 0.1f, -0.35f, 0f, 0.025f, -0.25f, 5));
        REGISTRY.put("efn.co_tachi",                       new SheathHitboxProfile(0.1f, 0.1f, 0.1f, -0.25f, 0.105f, -0.387f, 0f, -0.085f, 0.3f, 6));
        REGISTRY.put("efn.sword_of_pioneer",               new SheathHitboxProfile(0.1f, 0.1f, 0.1f, -0.29f, 0.126f, -0.267f, 0f, -0.12f, 0.275f, 5));
        REGISTRY.put("efn.ruinsgreatsword",                new SheathHitboxProfile(0.07f, 0.2f, 0.12f, 0f, 0f, 0f, 0f, 0f, -0.37f, 8));
        REGISTRY.put("efn.nf_shortsword",                  new SheathHitboxProfile(0.08f, 0.08f, 0.08f, 0f, 0f, 0.36f, 0f, 0f, -0.28f, 4));
        // Holds the same numbers as efn.nf_shortsword but is a separate instance, so calling
        // setters on one leaves the other at half size 0.08 and count 4.
        REGISTRY.put("efn.nf_shortsword_2",                new SheathHitboxProfile(0.08f, 0.08f, 0.08f, 0f, 0f, 0.36f, 0f, 0f, -0.28f, 4));
        REGISTRY.put("efn.meen_spear",                     new SheathHitboxProfile(0.09f, 0.09f, 0.14f, 0f, -0.35f, 1.9f, 0f, 0.05f, -0.28f, 16));
        REGISTRY.put("efn.crescent_moon",                  new SheathHitboxProfile(0.12f, 0.12f, 0.14f, 0f, 0.04f, 1.0f, 0f, 0f, -0.28f, 14));
        REGISTRY.put("efn.thornwheel",                     new SheathHitboxProfile(0.2f, 0.3f, 0.2f, 0.02f, 0.05f, 1.0f, 0f, 0f, -0.33f, 11));
        REGISTRY.put("efn.crimson_moon",                   new SheathHitboxProfile(0.09f, 0.09f, 0.16f, -0.025f, 0f, 1.9f, 0f, 0f, -0.3f, 7));
        REGISTRY.put("efn.crimson_moon_blade",             new SheathHitboxProfile(0.1f, 0.14f, 0.12f, -0.025f, 0.6f, -0.75f, 0f, -0.26f, 0.065f, 7));
        REGISTRY.put("efn.exsiliumgladius",                new SheathHitboxProfile(0.09f, 0.09f, 0.09f, 0f, 0.1f, -0.3f, 0f, 0.048f, -0.2f, 10));
        REGISTRY.put("efn.exsiliumgladius_off",            new SheathHitboxProfile(0.09f, 0.09f, 0.09f, 0f, 0.1f, -0.3f, 0f, 0.048f, -0.2f, 10));
        REGISTRY.put("efn.nf_dual_sword",                  new SheathHitboxProfile(0.08f, 0.08f, 0.08f, 0f, 0.1f, -0.3f, 0f, 0.09f, -0.2f, 5));
        // Matches efn.nf_dual_sword value for value but is built as its own object, so the two can
        // be tuned apart.
        REGISTRY.put("efn.nf_dual_sword_l",                new SheathHitboxProfile(0.08f, 0.08f, 0.08f, 0f, 0.1f, -0.3f, 0f, 0.09f, -0.2f, 5));
        REGISTRY.put("efn.broadblade",                     new SheathHitboxProfile(0.1f, 0.1f, 0.1f, -0.02f, 0.15f, 0.2f, 0f, 0f, -0.3f, 6));
        REGISTRY.put("efn.hf_murasama",                    new SheathHitboxProfile(0.1f, 0.1f, 0.1f, 0f, -0.09f, -0.4f, 0f, 0f, 0.2f, 11));
        // Copies the efn.hf_murasama values into a new instance rather than sharing that object.
        REGISTRY.put("efn.hf_blade",                       new SheathHitboxProfile(0.1f, 0.1f, 0.1f, 0f, -0.09f, -0.4f, 0f, 0f, 0.2f, 11));
        REGISTRY.put("efn.yamato_dmc_in_sheath",           new SheathHitboxProfile(0.1f, 0.1f, 0.1f, 0f, 0.3f, -1.3f, 0f, -0.047f, 0.25f, 9));
        REGISTRY.put("efn.yamato_dmc4_in_sheath",          new SheathHitboxProfile(0.1f, 0.1f, 0.1f, 0f, 0.35f, -1.4f, 0f, -0.05f, 0.25f, 9));
        REGISTRY.put("efn.kusabimaru",                     new SheathHitboxProfile(0.08f, 0.08f, 0.08f, 0f, -0.2f, 0f, 0f, 0.2f, 0f, 8));

        // spear・wom・cdmoveset武器
        REGISTRY.put("spear",                              new SheathHitboxProfile(0.12f, 0.12f, 0.12f, 0f, -1.4f, -0.2f, 0f, 0.19f, 0.04f, 17));
        // In this group the step mostly runs along y, with offsets mostly negative in y, and
        // counts reach 17, the largest in the map.
        REGISTRY.put("wom.agony",                          new SheathHitboxProfile(0.12f, 0.12f, 0.12f, 0f, -1.7f, 0.1f, 0f, 0.2f, -0.01f, 17));
        REGISTRY.put("wom.nova",                           new SheathHitboxProfile(0.12f, 0.12f, 0.12f, -0.03f, -0.85f, 0.09f, 0f, 0.205f, 0.002f, 17));
        REGISTRY.put("wom.tormented_mind",                 new SheathHitboxProfile(0.12f, 0.13f, 0.2f, -0.03f, -1.45f, 0.03f, 0f, 0.25f, 0f, 13));
        REGISTRY.put("wom.blackstar",                      new SheathHitboxProfile(0.2f, 0.2f, 0.2f, -0.03f, -2.25f, 0.09f, 0f, 0.35f, 0f, 13));
        REGISTRY.put("wom.napoleon",                       new SheathHitboxProfile(0.12f, 0.1f, 0.2f, 0.01f, -1.75f, 0f, 0f, 0.3f, 0f, 15));
        REGISTRY.put("wom.evil_tachi_sheath",              new SheathHitboxProfile(0.1f, 0.12f, 0.1f, -0.03f, 0.55f, -0.01f, 0f, 0.25f, 0f, 10));
        REGISTRY.put("wom.ruine",                          new SheathHitboxProfile(0.08f, 0.13f, 0.12f, 0f, -0.9f, 0f, 0f, 0.26f, 0f, 12));
        REGISTRY.put("wom.solar",                          new SheathHitboxProfile(0.15f, 0.38f, 0.15f, -0.03f, -0.55f, 0.05f, 0f, 0.74f, 0f, 5));
        REGISTRY.put("wom.hollow_longsword_sheath",        new SheathHitboxProfile(0.1f, 0.1f, 0.1f, -0.031f, 0.35f, 0.035f, 0f, 0.2f, 0f, 8));
        REGISTRY.put("wom.staff",                          new SheathHitboxProfile(0.1f, 0.1f, 0.1f, 0f, -1.8f, 0.139f, 0f, 0.25f, -0.0175f, 14));
        REGISTRY.put("cdmoveset.katana_sheath",            new SheathHitboxProfile(0.05f, 0.1f, 0.07f, 0.012f, -1.0f, 0f, 0f, 0.2f, 0f, 7));
        REGISTRY.put("cdmoveset.phantom_katana_sheath",    new SheathHitboxProfile(0.05f, 0.12f, 0.12f, 0.02f, -1.2f, 0.1f, 0f, 0.2f, 0f, 8));
        REGISTRY.put("cdmoveset.yamato",                   new SheathHitboxProfile(0.07f, 0.12f, 0.1f, 0.02f, -1.4f, 0.1f, 0f, 0.2f, 0f, 12));
        REGISTRY.put("wom.satsujin_sheath",                new SheathHitboxProfile(0.06f, 0.07f, 0.08f, -0.025f, -1.6f, 0.04f, 0f, 0.2f, 0f, 9));
        REGISTRY.put("wom.herrscher",                      new SheathHitboxProfile(0.07f, 0.11f, 0.1f, 0f, -0.5f, 0.19f, 0f, 0.22f, 0f, 9));
        REGISTRY.put("wom.orbit",                          new SheathHitboxProfile(0.12f, 0.3f, 0.15f, -0.03f, -1.9f, 0.05f, 0f, 0.6f, 0f, 8));
        REGISTRY.put("wom.moonless",                       new SheathHitboxProfile(0.1f, 0.1f, 0.14f, 0.01f, -0.36f, -0.4f, 0f, 0f, 0.25f, 9));
        // Differs from wom.nova only in the sign of offset x (0.03 here, -0.03 there); every other
        // value matches.
        REGISTRY.put("wom.nova_off",                       new SheathHitboxProfile(0.12f, 0.12f, 0.12f, 0.03f, -0.85f, 0.09f, 0f, 0.205f, 0.002f, 17));
    }
}
