// Stand-in for Minecraft 1.20.1's FloatTag.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    FloatTag(float data) { super(5, data); }

    public static FloatTag m_128566_(float value) { return new FloatTag(value); }
}
