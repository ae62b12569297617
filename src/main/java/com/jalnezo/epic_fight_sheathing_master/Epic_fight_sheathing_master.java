/*
 * Mod entry point. The constructor attaches the item register to the mod bus, hooks common setup,
 * registers this instance and the EfsmCommand listener on the Forge bus, and registers the COMMON
 * config spec. The registered items are plain items with default properties. Two client-only
 * nested classes handle the client side. At client setup they load SheathAllowlist and register
 * the config screen factory. They clear its caches on every resource reload and on each login.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.logging.LogUtils;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

// The value here should match an entry in the META-INF/mods.toml file
@Mod("epic_fight_sheathing_master")
public class Epic_fight_sheathing_master {
    public static final String MODID = "epic_fight_sheathing_master";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Queues item entries; they are created only when the mod bus fires the registry event, after
     * ITEMS.register(modEventBus) in the constructor.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    /**
     * Each sheath is a featureless Item; the RegistryObject holds a value only after registration
     * has run.
     */
    public static final RegistryObject<Item> TACHI_SHEATH =
            ITEMS.register("tachi_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GREAT_TACHI_SHEATH =
            ITEMS.register("great_tachi_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GREAT_TACHI_SHEATH_WITH_STRING =
            ITEMS.register("great_tachi_sheath_with_string", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TACHI_SHEATH_WITH_STRING =
            ITEMS.register("tachi_sheath_with_string", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> DAGGER_SHEATH =
            ITEMS.register("dagger_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SWORD_SHEATH =
            ITEMS.register("sword_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LONGSWORD_SHEATH =
            ITEMS.register("longsword_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> S_LONGSWORD_SHEATH =
            ITEMS.register("s_longsword_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NF_SHORTSWORD_SHEATH =
            ITEMS.register("nf_shortsword_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NF_SHORTSWORD_2_SHEATH =
            ITEMS.register("nf_shortsword_2_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> EVIL_TACHI_SHEATH =
            ITEMS.register("evil_tachi_sheath", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> EVIL_TACHI_SHEATH_WITH_BAND =
            ITEMS.register("evil_tachi_sheath_with_band", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HOLLOW_LONGSWORD_SHEATH_WITH_BAND =
            ITEMS.register("hollow_longsword_sheath_with_band", () -> new Item(new Item.Properties()));

    /**
     * Every registration here must happen during construction, before the mod bus fires the
     * registry and setup events.
     */
    public Epic_fight_sheathing_master() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register the Deferred Register to the mod event bus so items get registered
        ITEMS.register(modEventBus);

        // Register the commonSetup method for modloading
        modEventBus.addListener(this::commonSetup);

        // Register ourselves for server and other game events we are interested in
        MinecraftForge.EVENT_BUS.register(this);

        // Register the mod's commands
        MinecraftForge.EVENT_BUS.addListener(EfsmCommand::register);

        // Register our mod's ForgeConfigSpec so that Forge can create and load the config file for us
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
    }

    // Client-side listeners on the MOD event bus
    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Loads the allowlist once at client setup, before any reload or login clears its
            // caches.
            SheathAllowlist.reload();
            // Register the in-game config screen (button on the mod list entry)
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(
                            (mc, screen) -> new EfsmConfigScreen(screen)));
        }

        /**
         * Clears the allowlist caches on every client resource reload.
         */
        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast makes the lambda a ResourceManagerReloadListener, a single-method listener;
            // its only work is clearing the caches.
            event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
                    SheathAllowlist.clearCaches());
        }
    }

    /**
     * Client-side listeners on the Forge event bus: clears the allowlist caches when logging in.
     */
    @Mod.EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static class ClientForgeEvents {
        @SubscribeEvent
        public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            // Clears the caches so lookups after joining a world are recomputed instead of reused
            // from the previous session.
            SheathAllowlist.clearCaches();
        }
    }
}
