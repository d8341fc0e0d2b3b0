// Stand-in for Minecraft 1.20.1's ByteTag.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    ByteTag(byte data) { super(1, data); }

    public static ByteTag m_128273_(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
}
