// Stand-in for Minecraft's Entity: position, rotation, size and level of a thing in the world.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private RandomSource random;
    private double x, y, z;
    private float yRot, xRot;
    /** Width, height and eye height in blocks; set by each kind of entity. */
    protected float width, height, eyeHeight;

    public int f_19797_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    /** Host: moves the entity to another level. */
    public void setLevel(Level level) { this.level = level; }

    public UUID m_20148_() { return uuid; }

    /** Seeded from the UUID, so an entity's random sequence repeats between runs. */
    public RandomSource m_217043_() {
        if (random == null) random = RandomSource.m_216335_(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits());
        return random;
    }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    /** Host: moves the entity there at once, as a teleport (the previous position too). */
    public void setPos(double x, double y, double z) {
        this.x = f_19854_ = x;
        this.y = f_19855_ = y;
        this.z = f_19856_ = z;
    }

    /** Host: one game tick; the current position and rotation become the previous ones. */
    public void tick() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
    }

    public int m_146903_() { return (int) Math.floor(x); }

    public int m_146904_() { return (int) Math.floor(y); }

    public int m_146907_() { return (int) Math.floor(z); }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    public ChunkPos m_146902_() { return new ChunkPos(m_146903_() >> 4, m_146907_() >> 4); }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick,
                f_19856_ + (z - f_19856_) * partialTick);
    }

    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight, z); }

    /** Unit vector of the look direction, rotations interpolated by partialTick. */
    public Vec3 m_20252_(float partialTick) {
        double pitch = Math.toRadians(f_19860_ + (xRot - f_19860_) * partialTick);
        double yaw = Math.toRadians(f_19859_ + (yRot - f_19859_) * partialTick);
        double flat = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    /** The block the entity looks at within distance (a miss ends at the far point). */
    public HitResult m_19907_(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = m_146892_();
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float m_20205_() { return width; }

    public float m_20206_() { return height; }

    public float m_20192_() { return eyeHeight; }

    /** The stand-in has no invisibility effects. */
    public boolean m_20145_() { return false; }

    /** Nothing sneaks in the stand-in. */
    public boolean m_6144_() { return false; }

    public boolean m_6084_() { return true; }

    /** The type's translated name, e.g. "entity.minecraft.zombie". */
    public Component m_5446_() {
        ResourceLocation id = EntityType.m_20613_(type);
        return Component.m_237115_("entity." + id.m_135827_() + "." + id.m_135815_());
    }

    /** Sounds are not played by the stand-in. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {}
}
