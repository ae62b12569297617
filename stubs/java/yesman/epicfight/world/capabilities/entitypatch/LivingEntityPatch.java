// Stand-in for Epic Fight's LivingEntityPatch (host not available): only what the mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.model.armature.types.ToolHolderArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

/** Epic Fight's state attached to a living entity: armature, motion and the joints holding each hand's item. */
public class LivingEntityPatch<T extends LivingEntity> {
    private final T original;
    private final Armature armature;
    private final Map<InteractionHand, Joint> parentJoints = new EnumMap<>(InteractionHand.class);
    private LivingMotion currentLivingMotion = LivingMotions.IDLE;

    /** Creates the patch and attaches it to the entity. */
    public LivingEntityPatch(T original, Armature armature) {
        this.original = original;
        this.armature = armature;
        if (armature instanceof ToolHolderArmature holder) {
            parentJoints.put(InteractionHand.MAIN_HAND, holder.rightToolJoint());
            parentJoints.put(InteractionHand.OFF_HAND, holder.leftToolJoint());
        }
        EpicFightCapabilities.attach(original, this);
    }

    public T getOriginal() {
        return original;
    }

    public Armature getArmature() {
        return armature;
    }

    public Joint getParentJointOfHand(InteractionHand hand) {
        return parentJoints.get(hand);
    }

    public void setParentJointOfHand(InteractionHand hand, Joint joint) {
        parentJoints.put(hand, joint);
    }

    public LivingMotion getCurrentLivingMotion() {
        return currentLivingMotion;
    }

    public void setCurrentLivingMotion(LivingMotion motion) {
        currentLivingMotion = motion;
    }

    public boolean isLogicalClient() {
        return true;
    }

    /**
     * The off-hand item is held in the hand (not stowed) when it is a plain item, a shield, or a
     * weapon allowed in the off hand that matches the main-hand weapon's category.
     */
    public boolean isOffhandItemValid() {
        ItemStack off = original.m_21206_();
        if (off.m_41619_()) return false;
        CapabilityItem offCap = EpicFightCapabilities.getItemStackCapability(off);
        if (offCap.isEmpty()) return true;
        WeaponCategory offCategory = offCap.getWeaponCategory();
        if (offCategory == CapabilityItem.WeaponCategories.SHIELD) return true;
        return offCap.canBePlacedOffhand()
                && EpicFightCapabilities.getItemStackCapability(original.m_21205_()).getWeaponCategory() == offCategory;
    }
}
