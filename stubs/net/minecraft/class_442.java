// Stand-in for Minecraft's TitleScreen (class_442): Singleplayer, Multiplayer and Quit Game.
package net.minecraft;

import standin.host.Vanilla;

/**
 * Minecraft's title screen also has Realms and Options buttons and a logo image; this one adds
 * three buttons and draws the title as text.
 */
public class class_442 extends class_437 implements Vanilla {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        addContent(this);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void addContent(class_437 screen) {
        int x = screen.field_22789 / 2 - 100, y = screen.field_22790 / 4 + 48;
        class_310 client = screen.field_22787;
        screen.method_37060((context, mouseX, mouseY, delta) -> {
            screen.method_25420(context);
            context.method_25300(client.field_1772, "§6§lMINECRAFT", screen.field_22789 / 2, 40, 0xFFFFFF);
            context.method_25303(client.field_1772, "Minecraft 1.20.1 (stand-in)", 2, screen.field_22790 - 10, 0xFFFFFF);
        });
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"), b -> client.method_1507(new class_526(screen)))
                .method_46434(x, y, 200, 20).method_46431());
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Multiplayer"), b -> client.method_1507(new class_500(screen)))
                .method_46434(x, y + 24, 200, 20).method_46431());
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"), b -> client.scheduleStop())
                .method_46434(x, y + 72 + 12, 200, 20).method_46431());
    }
}
