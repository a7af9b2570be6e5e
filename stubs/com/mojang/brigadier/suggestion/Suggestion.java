// Stand-in for Brigadier's Suggestion (a completion text and its tooltip).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public record Suggestion(String text, Message tooltip) {}
