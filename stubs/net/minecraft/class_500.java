// Stand-in for Minecraft's MultiplayerScreen (class_500): no server list, only Back.
package net.minecraft;

import standin.host.Vanilla;

public class class_500 extends class_437 implements Vanilla {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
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

    /**
     * Only a title and Back are added, unlike Minecraft's screen, which lists, adds, edits and
     * joins servers.
     */
    @Override
    public void addContent(class_437 screen) {
        class_310 client = screen.field_22787;
        screen.method_37060((context, mouseX, mouseY, delta) -> {
            screen.method_25420(context);
            context.method_25300(client.field_1772, "Play Multiplayer", screen.field_22789 / 2, 20, 0xFFFFFF);
        });
        screen.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> client.method_1507(parent))
                .method_46434(screen.field_22789 / 2 - 100, screen.field_22790 - 30, 200, 20).method_46431());
    }
}
