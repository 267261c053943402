// Stand-in for Minecraft's DimensionType: sky, ceiling and height of a dimension.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** f_223549_ has sky light, f_63856_ has a ceiling, f_156647_ min Y, f_156648_ height, f_63865_ logical height. */
public record DimensionType(boolean f_223549_, boolean f_63856_, int f_156647_, int f_156648_, int f_63865_) {
    /** The folder of a dimension's files under the world folder. */
    public static Path m_196975_(ResourceKey<Level> dimension, Path root) {
        ResourceLocation id = dimension.m_135782_();
        return switch (id.toString()) {
            case "minecraft:overworld" -> root;
            case "minecraft:the_nether" -> root.resolve("DIM-1");
            case "minecraft:the_end" -> root.resolve("DIM1");
            default -> root.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
        };
    }
}
