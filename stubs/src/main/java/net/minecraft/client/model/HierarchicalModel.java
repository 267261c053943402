// Stand-in for Minecraft's HierarchicalModel: a model whose parts hang from one root part.
package net.minecraft.client.model;

import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public abstract ModelPart m_142109_();

    /** The first part below the root with this name. */
    public Optional<ModelPart> m_233393_(String name) {
        return m_142109_().m_171331_().filter(p -> p.m_233562_(name)).findFirst().map(p -> p.m_171324_(name));
    }
}
