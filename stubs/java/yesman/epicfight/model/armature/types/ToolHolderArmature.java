// Stand-in for Epic Fight's ToolHolderArmature (host not available): only what the mod calls.
package yesman.epicfight.model.armature.types;

import yesman.epicfight.api.animation.Joint;

public interface ToolHolderArmature {
    Joint rightToolJoint();

    Joint leftToolJoint();
}
