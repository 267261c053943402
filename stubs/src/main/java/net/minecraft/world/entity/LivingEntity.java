// Stand-in for Minecraft's LivingEntity: an entity with health, body and head rotation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20f;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public boolean f_20911_;
    public int f_20916_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float m_21233_() { return 20f; }

    /** Host: sets the health (0 kills, more revives). */
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, m_21233_())); }

    public boolean m_21224_() { return health <= 0f; }

    @Override
    public boolean m_6084_() { return !m_21224_(); }

    @Override
    public void tick() {
        super.tick();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
    }
}
