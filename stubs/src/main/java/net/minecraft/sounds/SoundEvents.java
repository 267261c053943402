// Stand-in for Minecraft's SoundEvents: the sounds the mod plays, as inert values.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    public static final SoundEvent f_12496_ = new SoundEvent();
    public static final SoundEvent f_144243_ = new SoundEvent();
    public static final Holder<SoundEvent> f_12216_ = new Holder<>(null, new SoundEvent());
    public static final Holder<SoundEvent> f_12210_ = new Holder<>(null, new SoundEvent());
}
