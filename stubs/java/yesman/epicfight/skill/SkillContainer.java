// Stand-in for Epic Fight's SkillContainer (host not available): only what the mod calls.
package yesman.epicfight.skill;

import yesman.epicfight.client.events.engine.ControlEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** One skill slot of a player: the skill it holds, its data and its resource. */
public class SkillContainer {
    private final PlayerPatch<?> executor;
    private final SkillSlots slot;
    private final SkillDataManager dataManager = new SkillDataManager();
    private Skill skill;
    private float resource;

    public SkillContainer(PlayerPatch<?> executor, SkillSlots slot) {
        this.executor = executor;
        this.slot = slot;
    }

    public Skill getSkill() {
        return skill;
    }

    /** Swaps the held skill (null empties the slot); false when it already holds that skill. */
    public boolean setSkill(Skill newSkill) {
        if (newSkill == skill) return false;
        if (skill != null) skill.onRemoved(this);
        dataManager.clear();
        resource = 0.0F;
        skill = newSkill;
        if (newSkill != null) newSkill.onInitiate(this);
        return true;
    }

    public boolean isEmpty() {
        return skill == null;
    }

    public SkillDataManager getDataManager() {
        return dataManager;
    }

    public PlayerPatch<?> getExecutor() {
        return executor;
    }

    public ServerPlayerPatch getServerExecutor() {
        return executor instanceof ServerPlayerPatch server ? server : null;
    }

    public SkillSlots getSlot() {
        return slot;
    }

    public float getResource() {
        return resource;
    }

    public void setResource(float resource) {
        this.resource = resource;
    }

    /** Asks the server to cast this slot's skill. */
    public boolean sendCastRequest(LocalPlayerPatch executor, ControlEngine controlEngine) {
        if (skill == null) return false;
        controlEngine.sendCastRequest(this);
        return true;
    }
}
