// Stand-in for Epic Fight's AnimationManager (host not available): only what the mod calls.
package yesman.epicfight.api.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

/** Animations by registry name. */
public final class AnimationManager {
    private static final Map<ResourceLocation, AnimationAccessor<?>> ANIMATIONS = new ConcurrentHashMap<>();

    private AnimationManager() {
    }

    public interface AnimationAccessor<A extends StaticAnimation> extends AssetAccessor<A> {
    }

    private record Entry<A extends StaticAnimation>(ResourceLocation registryName, A animation) implements AnimationAccessor<A> {
        @Override
        public A get() {
            return animation;
        }

        @Override
        public String toString() {
            return registryName.toString();
        }
    }

    /** Host side: makes an animation known under a name. */
    public static <A extends StaticAnimation> AnimationAccessor<A> register(ResourceLocation name, A animation) {
        AnimationAccessor<A> accessor = new Entry<>(name, animation);
        ANIMATIONS.put(name, accessor);
        return accessor;
    }

    /** The animation's accessor, or null when none has that name. */
    public static AnimationAccessor<? extends StaticAnimation> byKey(ResourceLocation name) {
        return ANIMATIONS.get(name);
    }
}
