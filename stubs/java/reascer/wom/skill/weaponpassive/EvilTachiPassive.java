// Stand-in for the WOM mod's EvilTachiPassive (optional mod, not available): the class the mod looks for on the stack.
package reascer.wom.skill.weaponpassive;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** The evil tachi's passive: dark smoke rises around its holder on every client tick. */
public class EvilTachiPassive {
    private static final ResourceLocation EVIL_TACHI = new ResourceLocation("wom", "evil_tachi");

    /** Client tick (end): one puff for each player of the client level holding the evil tachi. */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        ClientLevel level = Minecraft.getInstance().f_91073_;
        if (event.phase != TickEvent.Phase.END || level == null) return;
        for (Player p : level.players()) {
            if (EVIL_TACHI.equals(ForgeRegistries.ITEMS.getKey(p.m_21205_().m_41720_()))) emitSmoke(p);
        }
    }

    /** Spawns one puff of smoke at the holder's waist. */
    private static void emitSmoke(Player owner) {
        Vec3 p = owner.m_20182_();
        owner.level().m_7106_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_ + 0.9, p.f_82481_, 0.0, 0.02, 0.0);
    }
}
