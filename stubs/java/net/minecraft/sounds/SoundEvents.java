// Stand-in for the host game's SoundEvents: only the clank sound this mod plays on sheath contact.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {
    }

    /** The metallic clank played when a sheath hitbox starts touching a block. */
    public static final SoundEvent f_12638_ = new SoundEvent(new ResourceLocation("minecraft", "clank"));
}
