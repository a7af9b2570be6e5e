// Stand-in for Minecraft's GameMenuScreen (class_433), the pause screen: Back to Game and Disconnect.
package net.minecraft;

import standin.host.Vanilla;

public class class_433 extends class_437 implements Vanilla {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43470(showMenu ? "Game Menu" : "Game Paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        addContent(this);
    }

    @Override
    public void addContent(class_437 screen) {
        class_310 client = screen.field_22787;
        screen.method_37060((context, mouseX, mouseY, delta) -> {
            screen.method_25420(context);
            context.method_25300(client.field_1772, field_22785.getString(), screen.field_22789 / 2, 40, 0xFFFFFF);
        });
        if (!showMenu) return;
        // Only two buttons are added, unlike Minecraft's pause menu, which also offers options,
        // statistics, advancements and more.
        int x = screen.field_22789 / 2 - 102, y = screen.field_22790 / 4 + 8;
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> client.method_1507(null))
                .method_46434(x, y, 204, 20).method_46431());
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Disconnect"), b -> {
            client.field_1687.method_8525();
            client.method_18096(new class_442());
        }).method_46434(x, y + 96, 204, 20).method_46431());
    }
}
