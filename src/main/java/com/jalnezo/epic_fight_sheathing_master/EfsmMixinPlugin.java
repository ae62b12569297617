package com.jalnezo.epic_fight_sheathing_master;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that picks one of two alternative main-hand mixins depending on whether
 * the "epicfight_poise" mod is in the loading mod list:
 *
 * <ul>
 *   <li>{@link #REDIRECT_MIXIN} is applied when the mod is absent.</li>
 *   <li>{@link #MODIFY_ARG_MIXIN} is applied when the mod is present.</li>
 * </ul>
 *
 * All other mixins are always applied.
 */
public class EfsmMixinPlugin implements IMixinConfigPlugin {

    private static final String REDIRECT_MIXIN = "com.jalnezo.epic_fight_sheathing_master.mixin.MainHandRedirectMixin";
    private static final String MODIFY_ARG_MIXIN = "com.jalnezo.epic_fight_sheathing_master.mixin.MainHandModifyArgMixin";

    private static final String POISE_MOD_ID = "epicfight_poise";

    private boolean poiseLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        boolean found = false;
        try {
            // getModFileById returns non-null only when the mod is in the loading mod list
            LoadingModList list = LoadingModList.get();
            // Both a null list and a missing mod file count as the mod being absent.
            found = list != null && list.getModFileById(POISE_MOD_ID) != null;
        } catch (Throwable ignored) {
            found = false;
        }
        this.poiseLoaded = found;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Exactly one of the two main-hand mixins is applied, never both and never neither.
        if (REDIRECT_MIXIN.equals(mixinClassName)) {
            // Active when the poise mod is absent
            return !poiseLoaded;
        } else if (MODIFY_ARG_MIXIN.equals(mixinClassName)) {
            // Active when the poise mod is present
            return poiseLoaded;
        }
        // Every other mixin is always applied
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // no-op
    }

    @Override
    public List<String> getMixins() {
        // Null means no mixins are added beyond those listed in the mixin config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // no-op
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // no-op
    }
}
