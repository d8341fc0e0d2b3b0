// Stand-in for Minecraft 1.20.1's LongArrayTag.
package net.minecraft.nbt;

import java.io.*;
import java.util.Arrays;
import java.util.stream.*;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) output.writeLong(value);
    }

    public byte m_7060_() { return 12; }
    public Tag m_6426_() { return new LongArrayTag(data.clone()); }
    public String m_7916_() { return toString(); }
    public String toString() { return Arrays.stream(data).mapToObj(value -> value + "L").collect(Collectors.joining(",", "[L;", "]")); }
    public boolean equals(Object other) { return other instanceof LongArrayTag tag && Arrays.equals(tag.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
}
