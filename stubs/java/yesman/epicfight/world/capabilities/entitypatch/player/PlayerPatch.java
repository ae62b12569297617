// Stand-in for Epic Fight's PlayerPatch (host not available): only what the mod calls.
package yesman.epicfight.world.capabilities.entitypatch.player;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A player's patch: one skill container per slot. */
public class PlayerPatch<T extends Player> extends LivingEntityPatch<T> {
    private final Map<SkillSlots, SkillContainer> skills = new EnumMap<>(SkillSlots.class);
    private ItemStack lastHeldItem;

    public PlayerPatch(T original, Armature armature) {
        super(original, armature);
        for (SkillSlots slot : SkillSlots.values()) {
            skills.put(slot, new SkillContainer(this, slot));
        }
    }

    public SkillContainer getSkill(SkillSlots slot) {
        return skills.get(slot);
    }

    /** When the main-hand stack changed since the last call, puts its weapon skills into the slots; true if so. */
    public boolean updateHeldItem() {
        ItemStack held = getOriginal().m_21205_();
        if (held == lastHeldItem) return false;
        lastHeldItem = held;
        EpicFightCapabilities.getItemStackCapability(held).changeWeaponInnateSkill(this, held);
        return true;
    }

    /** Refreshes the motions for the held item; this host plays no living motions, so there is nothing to redo. */
    public void modifyLivingMotionByCurrentItem(boolean onStartTracking) {
    }
}
