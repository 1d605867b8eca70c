// Stand-in for Brigadier (not the real library), written from the mod's own calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
