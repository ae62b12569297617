// Stand-in for the host game's LivingEntity: the two hand items and the on-ladder flag.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    private boolean climbing;

    public LivingEntity() {
    }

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

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        if (hand == InteractionHand.MAIN_HAND) mainHand = value;
        else offHand = value;
    }

    /** onClimbable */
    public boolean m_6147_() {
        return climbing;
    }

    public void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }
}
