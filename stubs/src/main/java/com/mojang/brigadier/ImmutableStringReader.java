// Stand-in for Brigadier's ImmutableStringReader (com.mojang.brigadier): read-only view of a command reader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getRemainingLength();
    int getTotalLength();
    int getCursor();
    String getRead();
    String getRemaining();
    boolean canRead(int length);
    boolean canRead();
    char peek();
    char peek(int offset);
}
