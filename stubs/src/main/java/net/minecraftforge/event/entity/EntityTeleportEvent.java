// Stand-in for Forge's EntityTeleportEvent: ender pearl and chorus fruit teleports; cancel to prevent.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * The targets are final here, while Forge's event has setters that let a listener change where the
 * entity lands.
 */
public class EntityTeleportEvent extends Event {
    private final Entity entity;
    private final double targetX, targetY, targetZ;

    public EntityTeleportEvent(Entity entity, double x, double y, double z) {
        this.entity = entity;
        targetX = x;
        targetY = y;
        targetZ = z;
    }

    public Entity getEntity() { return entity; }

    public double getTargetX() { return targetX; }

    public double getTargetY() { return targetY; }

    public double getTargetZ() { return targetZ; }

    public static class EnderPearl extends EntityTeleportEvent {
        public EnderPearl(ServerPlayer player, double x, double y, double z) { super(player, x, y, z); }

        public ServerPlayer getPlayer() { return (ServerPlayer) getEntity(); }
    }

    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double x, double y, double z) { super(entity, x, y, z); }

        public LivingEntity getEntityLiving() { return (LivingEntity) getEntity(); }
    }
}
