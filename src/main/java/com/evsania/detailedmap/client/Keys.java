/*
 * Defines ten in-game key mappings for the map client, all in one category and each with a default
 * key, and hands every one of them to the key-mapping registration event. The mappings are static
 * fields built when the class loads, so register only passes these existing instances to the
 * event. It should be called once with that event so each mapping is registered a single time.
 */
package com.evsania.detailedmap.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class Keys {

    /**
     * Translation key shared by every mapping below, which groups them under one heading among the
     * key bindings.
     */
    public static final String CATEGORY = "key.categories.raffmansmap";

    /**
     * Each mapping uses a KEYSYM default and the IN_GAME conflict context, so its conflicts are
     * judged only against other in-game bindings.
     */
    public static final KeyMapping HUB = new KeyMapping(
            "key.raffmansmap.hub", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, CATEGORY);
    public static final KeyMapping MAP = new KeyMapping(
            "key.raffmansmap.map", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, CATEGORY);
    public static final KeyMapping QUICK = new KeyMapping(
            "key.raffmansmap.quick", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping WAYPOINT = new KeyMapping(
            "key.raffmansmap.waypoint", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping MINIMAP = new KeyMapping(
            "key.raffmansmap.minimap", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);
    public static final KeyMapping ZOOM_IN = new KeyMapping(
            "key.raffmansmap.zoom_in", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_EQUAL, CATEGORY);
    public static final KeyMapping ZOOM_OUT = new KeyMapping(
            "key.raffmansmap.zoom_out", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_MINUS, CATEGORY);

    public static final KeyMapping TEAM_CHAT = new KeyMapping(
            "key.raffmansmap.team_chat", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);
    public static final KeyMapping PING = new KeyMapping(
            "key.raffmansmap.ping", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);
    /**
     * Unlike the others, this default key code comes from InputConstants.f_84822_ rather than from
     * a GLFW constant.
     */
    public static final KeyMapping DEATH_LIST = new KeyMapping(
            "key.raffmansmap.death_list", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.f_84822_.m_84873_(), CATEGORY);

    private Keys() {
    }

    /**
     * Registers all ten mappings; a mapping declared above but left out here would not be
     * registered.
     */
    public static void register(RegisterKeyMappingsEvent e) {
        e.register(HUB);
        e.register(MAP);
        e.register(QUICK);
        e.register(WAYPOINT);
        e.register(MINIMAP);
        e.register(ZOOM_IN);
        e.register(ZOOM_OUT);
        e.register(TEAM_CHAT);
        e.register(PING);
        e.register(DEATH_LIST);
    }
}
