// Stand-in for Epic Fight's ControlEngine (host not available): only what the mod calls.
package yesman.epicfight.client.events.engine;

import yesman.epicfight.skill.SkillContainer;

/** The client's input side; sends skill cast requests to the server (printed by the stand-in). */
public class ControlEngine {
    public void sendCastRequest(SkillContainer container) {
        System.out.println("[epicfight] cast request: " + container.getSkill() + " (" + container.getSlot() + ")");
    }
}
