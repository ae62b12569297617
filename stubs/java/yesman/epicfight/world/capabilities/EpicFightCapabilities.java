// Stand-in for Epic Fight's EpicFightCapabilities (host not available): only what the mod calls.
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.item.UchigatanaItem;

/** Entity patches by entity, and item capabilities by item. */
public final class EpicFightCapabilities {
    private static final Map<Entity, LivingEntityPatch<?>> PATCHES = new WeakHashMap<>();
    private static final Map<Item, CapabilityItem> ITEM_CAPABILITIES = new ConcurrentHashMap<>();

    private EpicFightCapabilities() {
    }

    public static synchronized void attach(Entity entity, LivingEntityPatch<?> patch) {
        PATCHES.put(entity, patch);
    }

    /** The entity's patch if it is of the given type, else null. */
    public static synchronized <T> T getEntityPatch(Entity entity, Class<T> type) {
        Object patch = entity == null ? null : PATCHES.get(entity);
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    /** Host: gives an item its weapon capability. */
    public static void setItemCapability(Item item, CapabilityItem capability) {
        ITEM_CAPABILITIES.put(item, capability);
    }

    /** The item's capability; uchigatanas have theirs built in; anything else unknown is EMPTY. */
    public static CapabilityItem getItemStackCapability(ItemStack stack) {
        Item item = stack.m_41720_();
        CapabilityItem cap = ITEM_CAPABILITIES.get(item);
        if (cap != null) return cap;
        return item instanceof UchigatanaItem ? CapabilityItem.UCHIGATANA : CapabilityItem.EMPTY;
    }
}
