// Stand-in for Epic Fight's SkillDataKey (host not available): only what the mod calls.
package yesman.epicfight.skill;

import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

/** A typed key for per-container skill data, with the value a container starts with. */
public class SkillDataKey<T> {
    /** Every data key, by id. */
    public static final IForgeRegistry<SkillDataKey<?>> REGISTRY = new ForgeRegistry<>();

    private final T defaultValue;

    public SkillDataKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }
}
