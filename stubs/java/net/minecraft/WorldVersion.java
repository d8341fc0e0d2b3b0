// Stand-in for Minecraft 1.20.1's WorldVersion.
package net.minecraft;

public interface WorldVersion {
    String m_132493_(); // getName
}
