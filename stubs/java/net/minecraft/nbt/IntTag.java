// Stand-in for Minecraft 1.20.1's IntTag.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    IntTag(int data) { super(3, data); }

    public static IntTag m_128679_(int value) { return new IntTag(value); }
}
