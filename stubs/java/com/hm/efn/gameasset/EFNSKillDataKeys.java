// Stand-in for the EFN mod's skill data keys (optional mod, not available): only the field the mod reads.
package com.hm.efn.gameasset;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

import yesman.epicfight.skill.SkillDataKey;

public final class EFNSKillDataKeys {
    /** True while the Murasama / HF blade is in its sheath. */
    public static final RegistryObject<SkillDataKey<Boolean>> MURASAMA_SHEATH = key("murasama_sheath", Boolean.FALSE);

    private EFNSKillDataKeys() {
    }

    private static <T> RegistryObject<SkillDataKey<T>> key(String name, T defaultValue) {
        ResourceLocation id = new ResourceLocation("efn", name);
        SkillDataKey.REGISTRY.register(id, new SkillDataKey<>(defaultValue));
        return RegistryObject.create(id, SkillDataKey.REGISTRY);
    }
}
