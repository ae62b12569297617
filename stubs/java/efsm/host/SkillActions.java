// Host stand-in: console lines for Epic Fight's skills and key input.
package efsm.host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.client.input.EpicFightKeyMappings;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillDataKey;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Console lines that press the attack key and show, fill or inspect skills, using the client patch
 * for reads and the server patch for the consume action.
 */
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
        Console.action("held", "held                        the held stack's tag and the passive's sheathed state, each side", args -> {
            held("client", Host.playerPatch);
            held("server", Host.serverPatch);
        });
    }

    /** One side: held item id, its tag, the weapon passive and its EFN sheathed flag ("-" when it has none). */
    private static void held(String side, PlayerPatch<?> patch) {
        ItemStack stack = patch.getOriginal().m_21205_();
        SkillContainer passive = patch.getSkill(SkillSlots.WEAPON_PASSIVE);
        // The key is looked up by id, so "-" is printed when no such key is registered, and also
        // when the passive holds no value for it.
        SkillDataKey<?> sheath = SkillDataKey.REGISTRY.getValue(new ResourceLocation("efn", "murasama_sheath"));
        Object sheathed = sheath != null && passive.getDataManager().hasData(sheath)
                ? passive.getDataManager().getDataValue(sheath) : "-";
        System.out.println("[host] " + side + ": " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())
                + " tag " + (stack.m_41783_() == null ? "none" : stack.m_41783_()) + ", passive " + name(passive)
                + " sheathed " + sheathed);
    }

    private static String name(SkillContainer container) {
        return container.isEmpty() ? "none" : container.getSkill().toString();
    }
}
