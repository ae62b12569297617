// Stand-in for Epic Fight's EpicFightSounds (host not available): only what the mod calls.
package yesman.epicfight.gameasset;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryObject;

public final class EpicFightSounds {
    /** Epic Fight's sound events, by id (registered when this class loads). */
    public static final IForgeRegistry<SoundEvent> SOUNDS = new ForgeRegistry<>();

    public static final RegistryObject<SoundEvent> CLASH = sound("entity.weapon.clash");

    private EpicFightSounds() {
    }

    private static RegistryObject<SoundEvent> sound(String name) {
        ResourceLocation id = new ResourceLocation("epicfight", name);
        SOUNDS.register(id, new SoundEvent(id));
        return RegistryObject.create(id, SOUNDS);
    }
}
