// Stand-in for Minecraft 1.20.1's IntArrayTag.
package net.minecraft.nbt;

import java.io.*;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int value : data) output.writeInt(value);
    }

    public byte m_7060_() { return 11; }
    public Tag m_6426_() { return new IntArrayTag(data.clone()); }
    public String m_7916_() { return toString(); }
    public String toString() { return "[I;" + Arrays.toString(data).substring(1).replace(", ", ","); }
    public boolean equals(Object other) { return other instanceof IntArrayTag tag && Arrays.equals(tag.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
}
