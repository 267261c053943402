// Stand-in for Minecraft's SoundEvent: an inert sound id (nothing is played).
package net.minecraft.sounds;

public class SoundEvent {
}
