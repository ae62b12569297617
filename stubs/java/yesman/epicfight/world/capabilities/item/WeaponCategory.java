// Stand-in for Epic Fight's WeaponCategory (host not available): only what the mod calls.
package yesman.epicfight.world.capabilities.item;

/** A kind of weapon; the built-in kinds are {@link CapabilityItem.WeaponCategories}. */
public interface WeaponCategory {
}
