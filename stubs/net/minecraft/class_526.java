// Stand-in for Minecraft's SelectWorldScreen (class_526): a button for each world folder in saves/, and one creating a new world.
package net.minecraft;

import java.io.File;
import java.util.Arrays;

import standin.host.Vanilla;

public class class_526 extends class_437 implements Vanilla {
    private final class_437 parent;

    public class_526(class_437 parent) {
        super(class_2561.method_43470("Select World"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        addContent(this);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public void addContent(class_437 screen) {
        class_310 client = screen.field_22787;
        int x = screen.field_22789 / 2 - 100;
        screen.method_37060((context, mouseX, mouseY, delta) -> {
            screen.method_25420(context);
            context.method_25300(client.field_1772, "Select World", screen.field_22789 / 2, 15, 0xFFFFFF);
        });
        // Minecraft shows worlds in a scrollable list read from their level data; here each folder
        // becomes a button, and those past the bottom are dropped.
        File[] worlds = new File("saves").listFiles(File::isDirectory);
        String[] names = worlds == null ? new String[0] : Arrays.stream(worlds).map(File::getName).sorted().toArray(String[]::new);
        int y = 32;
        for (String name : names) {
            if (y > screen.field_22790 - 60) break;
            screen.method_37063(class_4185.method_46430(class_2561.method_43470(name), b -> client.openWorld(name))
                    .method_46434(x, y, 200, 20).method_46431());
            y += 24;
        }
        // Minecraft opens a world creation screen here instead.
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Create New World"), b -> client.openWorld(newWorldName(names)))
                .method_46434(x - 52, screen.field_22790 - 28, 150, 20).method_46431());
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> client.method_1507(parent))
                .method_46434(x + 102, screen.field_22790 - 28, 150, 20).method_46431());
    }

    private static String newWorldName(String[] taken) {
        String name = "New World";
        for (int i = 2; Arrays.asList(taken).contains(name); i++) name = "New World (" + i + ")";
        return name;
    }
}
