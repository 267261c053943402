// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension and the entities in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** Host: an entity (player or other) appears in this level. */
    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    /** Host: an entity leaves this level. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Iterable<Entity> m_104735_() { return entities; }

    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof AbstractClientPlayer p) players.add(p);
        }
        return players;
    }

    /** Sky brightness: 1 by day, falling to 0.2 at night (noon is day time 6000). */
    public float m_104805_(float partialTick) {
        double c = Math.cos(2 * Math.PI * (m_46468_() % 24000L - 6000) / 24000.0);
        return 0.2f + 0.8f * (float) Math.max(0, Math.min(1, c * 2 + 0.5));
    }
}
