// Stand-in for Minecraft's Mob: a living creature of some type (a cow, a zombie) that the host spawns.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    @SuppressWarnings("unchecked")
    public Mob(EntityType<?> type, Level level) {
        super((EntityType<? extends LivingEntity>) type, level);
        width = 0.6f;
        height = 1.8f;
        eyeHeight = 1.6f;
    }
}
