// Stand-in for Minecraft 1.20.1's DoubleTag.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    DoubleTag(double data) { super(6, data); }

    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }
}
