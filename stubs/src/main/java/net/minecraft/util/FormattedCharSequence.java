// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text, kept here as its plain string.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters of this line without styling. */
    String text();
}
