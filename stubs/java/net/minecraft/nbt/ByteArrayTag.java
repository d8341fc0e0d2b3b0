// Stand-in for Minecraft 1.20.1's ByteArrayTag.
package net.minecraft.nbt;

import java.io.*;
import java.util.Arrays;
import java.util.stream.*;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }

    public byte m_7060_() { return 7; }
    public Tag m_6426_() { return new ByteArrayTag(data.clone()); }
    public String m_7916_() { return toString(); }
    public String toString() { return IntStream.range(0, data.length).mapToObj(index -> data[index] + "B").collect(Collectors.joining(",", "[B;", "]")); }
    public boolean equals(Object other) { return other instanceof ByteArrayTag tag && Arrays.equals(tag.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
}
