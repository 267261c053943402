// Stand-in for Minecraft's DamageSource: what hurt an entity, and the entity responsible if any.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    /** @param entity the entity responsible, or null (fall, explosion without a source, ...) */
    public DamageSource(Entity entity) { this.entity = entity; }

    public Entity m_7639_() { return entity; }
}
