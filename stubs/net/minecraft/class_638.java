// Stand-in for Minecraft's ClientWorld (class_638): the client's view of the open world.
package net.minecraft;

public class class_638 extends class_1937 {
    private final String name;

    public class_638(String name) {
        super(true);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** disconnect: the connection to the world's server is dropped by the client's disconnect that follows */
    public void method_8525() {
        System.out.println("[Host] Leaving world " + name);
    }
}
