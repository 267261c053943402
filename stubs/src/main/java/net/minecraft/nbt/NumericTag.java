// Stand-in for Minecraft's NumericTag: common base of the number tags, readable as any number type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    abstract Number number();

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
