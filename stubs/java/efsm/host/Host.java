// Host stand-in: the game client with its integrated server, as far as this mod needs it. boot()
// loads the mods the way the loader does and fires the lifecycle events, one printed line a step.
package efsm.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.item.EpicFightItems;

public final class Host {
    public static LocalPlayer player;
    public static LocalPlayerPatch playerPatch;
    /** The integrated server's level, player and patch: their own objects and item stacks. */
    public static Level serverLevel;
    public static ServerPlayer serverPlayer;
    public static ServerPlayerPatch serverPatch;
    public static CommandDispatcher<CommandSourceStack> dispatcher;
    private static List<ResourceManagerReloadListener> reloadListeners = List.of();

    private Host() {}

    static void step(String text) {
        System.out.println("[host] " + text);
    }

    static void boot(List<Start.ModFile> mods) throws Exception {
        Path gameDir = Launch.gameDir;
        FMLPaths.GAMEDIR.set(gameDir);
        FMLPaths.CONFIGDIR.set(gameDir.resolve("config"));
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        step("game folder " + gameDir);
        step("mods " + String.join(", ", Launch.MODS.keySet()));

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Start.ModFile mod : mods) {
            ModLoadingContext.get().setActiveMod(mod.modId());
            Class.forName(mod.modClass()).getConstructor().newInstance();
            step("constructed " + mod.modClass());
            for (Map.Entry<String, String> subscriber : mod.subscribers().entrySet()) {
                Mod.EventBusSubscriber.Bus.valueOf(subscriber.getValue()).bus().register(Class.forName(subscriber.getKey()));
                step("subscribed " + subscriber.getKey() + " on the " + subscriber.getValue() + " bus");
            }
        }
        EpicFightItems.ITEMS.registerAll();
        HostContent.registerItems();
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        Map<String, Integer> perMod = new java.util.LinkedHashMap<>();
        ForgeRegistries.ITEMS.getKeys().forEach(id -> perMod.merge(id.m_135827_(), 1, Integer::sum));
        step("registered items " + perMod);

        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            Path file = ConfigFiles.load(config);
            modBus.post(new ModConfigEvent.Loading());
            step("loaded config " + gameDir.relativize(file));
        }
        modBus.post(new FMLCommonSetupEvent());
        step("common setup");

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        player = new LocalPlayer(level);
        level.addPlayer(player);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        mc.resourceManager = HostResources.manager();
        playerPatch = new LocalPlayerPatch(player, new HumanoidArmature());
        serverLevel = new Level();
        serverPlayer = new ServerPlayer(serverLevel);
        serverLevel.addPlayer(serverPlayer);
        serverPatch = new ServerPlayerPatch(serverPlayer, new HumanoidArmature());

        // The player and its patch already exist when client setup is posted here; in Minecraft,
        // client setup runs at startup, before any world or player exists.
        modBus.post(new FMLClientSetupEvent());
        step("client setup");
        if (ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).isPresent()) {
            step("config screen factory registered");
        }
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        modBus.post(reload);
        reloadListeners = List.copyOf(reload.getListeners());
        reloadResources();
        step("resource reload (" + reloadListeners.size() + " listeners)");

        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        step("server starting");
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        step("commands registered");
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        step("logged in");

        Console.onCommand(Host::command);
        Console.action("reload", "reload                      resource reload (F3+T)", args -> {
            reloadResources();
            step("resource reload (" + reloadListeners.size() + " listeners)");
        });
        Console.action("login", "login                       log in again", args -> {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            step("logged in");
        });
        Console.action("mixins", "mixins <class>              the mixins applied to a class", args -> {
            if (args.length != 1) throw new Console.UsageException("usage: mixins <class>");
            System.out.println("[host] " + Mixins.describe(args[0]));
        });
        HostActions.register();
        WorldActions.register();
        DrawActions.register();
        ScreenActions.register();
        SkillActions.register();
    }

    static void reloadResources() {
        for (ResourceManagerReloadListener listener : reloadListeners) {
            listener.onResourceManagerReload(Minecraft.getInstance().m_91098_());
        }
    }

    /**
     * A chat command from the console: run by the integrated server's dispatcher with the local
     * player as source. The player owns the world with cheats on (operator level 4); --deop gives
     * level 0, so the /efsm permission check refuses. A parse error prints the game's one-line error.
     */
    private static void command(String line) {
        CommandSourceStack source = new CommandSourceStack(Launch.deop ? 0 : 4);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            System.err.println(e.getMessage());
        }
    }
}
