// Stand-in for Brigadier's Message (text of a feedback, a tooltip or an error).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
