// Stand-in for Epic Fight's SkillDataManager (host not available): only what the mod calls.
package yesman.epicfight.skill;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** A container's skill data: only keys registered by the held skill have values. */
public class SkillDataManager {
    private final Map<SkillDataKey<?>, Object> data = new HashMap<>();

    public void registerData(SkillDataKey<?> key) {
        data.putIfAbsent(key, key.defaultValue());
    }

    public boolean hasData(SkillDataKey<?> key) {
        return data.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getDataValue(SkillDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(SkillDataKey<T> key, T value) {
        if (!hasData(key)) throw new IllegalArgumentException("data key not registered in this container");
        data.put(key, value);
    }

    /**
     * Sets the value and sends it to the player's client, which puts it into its container of the
     * same slot; the client drops it when that container does not hold the key (another skill).
     * The integrated server's one player is the local client's.
     */
    public <T> void setDataSync(SkillDataKey<T> key, T value, ServerPlayer player) {
        setData(key, value);
        ServerPlayerPatch server = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
        PlayerPatch<?> client = ClientEngine.getInstance().getPlayerPatch();
        if (server == null || client == null) return;
        for (SkillSlots slot : SkillSlots.values()) {
            SkillDataManager copy = client.getSkill(slot).getDataManager();
            if (server.getSkill(slot).getDataManager() == this && copy.hasData(key)) copy.setData(key, value);
        }
    }

    void clear() {
        data.clear();
    }
}
