// Host stand-in: console lines that act on the local player (the hotbar, the off hand, the
// selected slot). The integrated server's player gets its own copy of each change.
package efsm.host;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

final class HostActions {
    private HostActions() {}

    static void register() {
        Console.action("give", "give <0-8|offhand> <item id> [<tag>=<int>]  put an item into a hotbar slot or the off hand", args -> {
            if (args.length != 2 && (args.length != 3 || !args[2].matches("\\w+=-?\\d+"))) {
                throw new Console.UsageException("usage: give <0-8|offhand> <item id> [<tag>=<int>]");
            }
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(args[1]));
            if (item == null) throw new Console.UsageException("unknown item: " + args[1]);
            int slot = args[0].equals("offhand") ? 40 : Console.intArg(args, 0, "give <0-8|offhand> <item id>");
            if (slot != 40 && (slot < 0 || slot > 8)) throw new Console.UsageException("slot must be 0-8 or offhand");
            for (Player p : new Player[] {Host.player, Host.serverPlayer}) {
                ItemStack stack = new ItemStack(item);
                // An int in the stack's tag, as another mod keeps there (e.g. a weapon's form).
                if (args.length == 3) stack.getOrCreateTag().m_128405_(args[2].split("=")[0], Integer.parseInt(args[2].split("=")[1]));
                p.m_150109_().setItem(slot, stack);
            }
            System.out.println("[host] slot " + args[0] + ": " + args[1] + (args.length == 3 ? " " + args[2] : ""));
        });
        Console.action("select", "select <0-8>                select a hotbar slot", args -> {
            int slot = Console.intArg(args, 0, "select <0-8>");
            if (slot < 0 || slot > 8) throw new Console.UsageException("slot must be 0-8");
            for (Player p : new Player[] {Host.player, Host.serverPlayer}) {
                p.m_150109_().f_35977_ = slot;
            }
            System.out.println("[host] selected slot " + slot);
        });
    }
}
