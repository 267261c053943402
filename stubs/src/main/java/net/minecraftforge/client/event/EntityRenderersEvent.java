// Stand-in for Forge's EntityRenderersEvent: AddLayers hands out the player renderers by skin.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, EntityRenderer<?>> skins;

        public AddLayers(Map<String, EntityRenderer<?>> skins) { this.skins = skins; }

        public Set<String> getSkins() { return skins.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?>> R getSkin(String name) { return (R) skins.get(name); }
    }
}
