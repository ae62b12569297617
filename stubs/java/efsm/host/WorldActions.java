// Host stand-in: console lines for the level: ticks and blocks.
package efsm.host;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

final class WorldActions {
    private WorldActions() {}

    static void register() {
        Console.action("tick", "tick <n>                    run n client and server ticks", args -> {
            int n = Console.intArg(args, 0, "tick <n>");
            if (n < 1) throw new Console.UsageException("n must be 1 or more");
            for (int i = 0; i < n; i++) tick();
            System.out.println("[host] ticked " + n + " (game time " + Host.serverLevel.m_46467_() + ")");
        });
    }

    /** One game tick: the client (its tick and its player's), then the integrated server's player. */
    static void tick() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        bus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, Host.player));
        bus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, Host.player));
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        advance(Minecraft.getInstance().f_91073_);

        bus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, Host.serverPlayer));
        // The server notices a changed held item in its player's tick and sends the new weapon skills to the client.
        if (Host.serverPatch.updateHeldItem()) Host.playerPatch.updateHeldItem();
        bus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, Host.serverPlayer));
        advance(Host.serverLevel);
    }

    private static void advance(Level level) {
        level.setGameTime(level.m_46467_() + 1);
    }
}
