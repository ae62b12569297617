// Host stand-in: console lines for Epic Fight's skills and key input.
package efsm.host;

import yesman.epicfight.client.input.EpicFightKeyMappings;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;

final class SkillActions {
    private SkillActions() {}

    static void register() {
        Console.action("attack", "attack down|up              press or release Epic Fight's attack key", args -> {
            if (args.length != 1 || !(args[0].equals("down") || args[0].equals("up"))) {
                throw new Console.UsageException("usage: attack down|up");
            }
            EpicFightKeyMappings.ATTACK.setDown(args[0].equals("down"));
            System.out.println("[host] attack key " + args[0]);
        });
        Console.action("skills", "skills                      the local player's weapon innate and passive skills", args ->
            System.out.println("[host] skills: innate " + name(Host.playerPatch.getSkill(SkillSlots.WEAPON_INNATE))
                    + ", passive " + name(Host.playerPatch.getSkill(SkillSlots.WEAPON_PASSIVE))));
        Console.action("consume", "consume                     fill the weapon passive's consumption (server)", args -> {
            SkillContainer passive = Host.serverPatch.getSkill(SkillSlots.WEAPON_PASSIVE);
            if (passive.isEmpty()) throw new Console.UsageException("no weapon passive skill");
            Skill skill = passive.getSkill();
            skill.setConsumption(passive, skill.getConsumption());
            System.out.println("[host] filled " + skill + " " + passive.getResource() + "/" + skill.getConsumption());
        });
    }

    private static String name(SkillContainer container) {
        return container.isEmpty() ? "none" : container.getSkill().toString();
    }
}
