// Stand-in for Minecraft's LevelResource: a named place under the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    public static final LevelResource f_78175_ = new LevelResource("stats");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    /** The folder name relative to the world folder. */
    public String m_78187_() { return id; }
}
