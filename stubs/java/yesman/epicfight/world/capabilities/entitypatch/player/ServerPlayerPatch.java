// Stand-in for Epic Fight's ServerPlayerPatch (host not available): only what the mod calls.
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.server.level.ServerPlayer;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

public class ServerPlayerPatch extends PlayerPatch<ServerPlayer> {
    public ServerPlayerPatch(ServerPlayer original, Armature armature) {
        super(original, armature);
    }

    @Override
    public boolean isLogicalClient() {
        return false;
    }

    /** Tells the player's client to play an animation (printed by the stand-in). */
    public void playAnimationInClientSide(AssetAccessor<? extends StaticAnimation> animation, float transitionTimeModifier) {
        System.out.println("[epicfight] client animation: " + animation);
    }
}
