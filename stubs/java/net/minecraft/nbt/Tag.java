// Stand-in for Minecraft 1.20.1's Tag.
package net.minecraft.nbt;

import java.io.*;

public interface Tag {
    void m_6434_(DataOutput output) throws IOException; // write (payload only)

    byte m_7060_(); // getId: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array

    Tag m_6426_(); // copy

    String m_7916_(); // getAsString
}
