// Stand-in for Minecraft's ServerInfo (class_642): a multiplayer server entry (the stand-in host joins none).
package net.minecraft;

public class class_642 {
}
