// Stand-in for Minecraft 1.20.1's ShortTag.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    ShortTag(short data) { super(2, data); }
}
