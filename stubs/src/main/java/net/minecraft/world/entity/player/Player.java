// Stand-in for Minecraft's Player: a game profile, permission level, held item and the messages shown to the player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Host hook: receives every chat line (actionBar false) and action-bar line shown to any player. */
    public static MessageSink messageSink = (player, message, actionBar) -> {};

    public interface MessageSink {
        void show(Player player, Component message, boolean actionBar);
    }

    private final GameProfile profile;
    private int permissionLevel;
    private ItemStack mainHand = ItemStack.f_41583_;

    public final AbstractContainerMenu f_36096_ = new AbstractContainerMenu();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        uuid = profile.getId();
        width = 0.6f;
        height = 1.8f;
        eyeHeight = 1.62f;
    }

    public GameProfile m_36316_() { return profile; }

    @Override
    public Component m_5446_() { return Component.m_237113_(profile.getName()); }

    public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** Host: sets the permission level (0 player, 2 and up operator). */
    public void setPermissionLevel(int level) { permissionLevel = level; }

    public void m_213846_(Component message) { messageSink.show(this, message, false); }

    public void m_5661_(Component message, boolean actionBar) { messageSink.show(this, message, actionBar); }

    /** Players of the stand-in are in survival mode: never spectators. */
    public boolean m_5833_() { return false; }

    /** Players of the stand-in are in survival mode: never creative. */
    public boolean m_7500_() { return false; }

    public ItemStack m_21205_() { return mainHand; }

    /** Host: puts a stack in the main hand. */
    public void setMainHandItem(ItemStack stack) { mainHand = stack; }

    /** Block reach of a survival player. */
    public double getBlockReach() { return 4.5; }
}
