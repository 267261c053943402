/*
 * Entry point Forge constructs when loading the mod. The constructor registers both config specs
 * from RAConfig, sets up networking, registers the server event handler on the game bus, and runs
 * client setup only on the physical client.
 */
package com.evsania.detailedmap;

import com.mojang.logging.LogUtils;
import com.evsania.detailedmap.client.ClientSetup;
import com.evsania.detailedmap.network.RANetwork;
import com.evsania.detailedmap.server.RealmServerEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(RaffmansMap.MODID)
public class RaffmansMap {

    public static final String MODID = "raffmansmap";
    public static final Logger LOG = LogUtils.getLogger();

    public RaffmansMap() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, RAConfig.SERVER_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, RAConfig.CLIENT_SPEC);

        RANetwork.register();

        // Server-seitige Geschaeftslogik
        MinecraftForge.EVENT_BUS.register(new RealmServerEvents());

        // Gating on the physical side keeps client-only setup from running on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            ClientSetup.init(modBus);
        }
    }

    /**
     * Builds an id in this mod's namespace; for example, id("minimap") yields raffmansmap:minimap.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }
}
