// Stand-in for Epic Fight's EpicFightKeyMappings (host not available): only what the mod calls.
package yesman.epicfight.client.input;

import net.minecraft.client.KeyMapping;

public final class EpicFightKeyMappings {
    public static final KeyMapping ATTACK = new KeyMapping();

    private EpicFightKeyMappings() {
    }
}
