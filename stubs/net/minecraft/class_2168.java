// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, their permission level, and where feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_1297 entity;
    private final int level;
    private final Consumer<class_2561> output;

    public class_2168(MinecraftServer server, class_3218 world, class_1297 entity, int level, Consumer<class_2561> output) {
        this.server = server;
        this.world = world;
        this.entity = entity;
        this.level = level;
        this.output = output;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get());
    }

    /** sendError: in red */
    public void method_9213(class_2561 message) {
        output.accept(class_2561.method_43470("§c" + message.getString()));
    }

    /** getServer */
    public MinecraftServer method_9211() { return server; }

    /** hasPermissionLevel */
    public boolean method_9259(int level) { return this.level >= level; }

    /** getEntity, null for the console */
    public class_1297 method_9228() { return entity; }

    /** getWorld */
    public class_3218 method_9225() { return world; }
}
