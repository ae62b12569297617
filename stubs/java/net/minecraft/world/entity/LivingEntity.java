// Stand-in for the host game's LivingEntity: the hand items (players keep theirs in the inventory) and the on-ladder flag.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private boolean climbing;

    public LivingEntity(Level level) {
        super(level);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Only players (their inventory) hold items in this host. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.f_41583_;
    }

    /** onClimbable */
    public boolean m_6147_() {
        return climbing;
    }

    public void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }
}
