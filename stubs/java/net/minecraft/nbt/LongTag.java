// Stand-in for Minecraft 1.20.1's LongTag.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    LongTag(long data) { super(4, data); }
}
