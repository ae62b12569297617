// Host stand-in: console lines for the level: ticks and blocks.
package efsm.host;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
        Console.action("block", "block <x> <y> <z>           place a solid block (stone); the player stands at 0 0 0",
                args -> setBlock(args, Blocks.STONE, "block"));
        Console.action("unblock", "unblock <x> <y> <z>         remove the block there",
                args -> setBlock(args, Blocks.AIR, "unblock"));
    }

    /** Sets the block in the client's level and the integrated server's. */
    private static void setBlock(String[] args, Block block, String name) {
        String usage = name + " <x> <y> <z>";
        if (args.length != 3) throw new Console.UsageException("usage: " + usage);
        BlockPos pos = new BlockPos(Console.intArg(args, 0, usage), Console.intArg(args, 1, usage), Console.intArg(args, 2, usage));
        Minecraft.getInstance().f_91073_.setBlock(pos, block);
        Host.serverLevel.setBlock(pos, block);
        System.out.println("[host] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": "
                + Minecraft.getInstance().f_91073_.m_8055_(pos).m_60734_());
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
