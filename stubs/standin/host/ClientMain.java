// Stand-in host: the client program (--username): loads the mod, opens an AWT window on the title screen, 20 ticks a second.
package standin.host;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_442;

public final class ClientMain {
    private ClientMain() {}

    /** The JVM's one client for {@code username}: created, the mod started, the title screen shown (the first time only). */
    static synchronized class_310 client(String username) {
        class_310 client = class_310.method_1551();
        if (client != null) return client;
        client = new class_310(username);
        Loader.startClient();
        client.method_1507(new class_442());
        return client;
    }

    public static void main(String[] args) throws InterruptedException {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--username")) username = args[++i];
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[Host] No display: run the client under xvfb-run or on a desktop");
            System.exit(1);
        }
        class_310 client = client(username);
        View view = new View(client);
        Frame window = new Frame("Minecraft 1.20.1 (stand-in) - " + username);
        window.add(view);
        window.pack();
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                client.scheduleStop();
            }
        });
        window.setVisible(true);
        view.requestFocus();

        long nextTick = System.nanoTime();
        while (client.isRunning()) {
            for (Runnable event; (event = view.input.poll()) != null; ) event.run();
            client.runTasks();
            long now = System.nanoTime();
            if (now - nextTick > 1_000_000_000L) nextTick = now;
            for (; now >= nextTick; nextTick += 50_000_000L) client.tick();
            // Each frame is drawn in software into a new image of the fixed size class_1041.WIDTH
            // by class_1041.HEIGHT and then scaled onto the AWT canvas, whereas the game's client
            // renders through OpenGL into a GLFW window.
            BufferedImage image = new BufferedImage(class_1041.WIDTH, class_1041.HEIGHT, BufferedImage.TYPE_INT_RGB);
            client.render(image, 1f - (nextTick - System.nanoTime()) / 50_000_000f);
            view.show(image);
            Thread.sleep(16);
        }
        if (client.method_1576() != null) client.method_18096(new class_442());
        window.dispose();
        System.exit(0);
    }

    /** The window's drawing area: shows the frames, and queues its input for the client thread in GUI pixels and GLFW codes. */
    private static final class View extends Canvas {
        final Queue<Runnable> input = new ConcurrentLinkedQueue<>();
        private volatile BufferedImage frame;

        View(class_310 client) {
            setSize(class_1041.WIDTH, class_1041.HEIGHT);
            setFocusTraversalKeysEnabled(false);
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    requestFocus();
                    input.add(() -> client.field_1729.onButton(x(e), y(e), button(e), true));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    input.add(() -> client.field_1729.onButton(x(e), y(e), button(e), false));
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    input.add(() -> client.field_1729.onMove(x(e), y(e)));
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    mouseMoved(e);
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    input.add(() -> client.field_1729.onScroll(-e.getPreciseWheelRotation()));
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addMouseWheelListener(mouse);
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int key = glfwKey(e.getKeyCode()), mods = modifiers(e);
                    // Only presses reach the client, with no release or repeat action such as GLFW
                    // reports. Keys that glfwKey maps to -1, such as Shift, Control, Alt and
                    // punctuation, are dropped, although GLFW gives them codes of their own.
                    if (key >= 0) input.add(() -> client.field_1774.onKey(key, mods));
                }

                @Override
                public void keyTyped(KeyEvent e) {
                    char chr = e.getKeyChar();
                    int mods = modifiers(e);
                    // Every typed character is queued, including control characters such as
                    // backspace or enter that AWT delivers as typed keys, whereas GLFW's character
                    // callback reports only text input.
                    input.add(() -> client.field_1774.onChar(chr, mods));
                }
            });
        }

        void show(BufferedImage image) {
            frame = image;
            repaint();
        }

        @Override
        public void update(Graphics g) {
            paint(g);
        }

        @Override
        public void paint(Graphics g) {
            if (frame != null) g.drawImage(frame, 0, 0, getWidth(), getHeight(), null);
        }

        private double x(MouseEvent e) {
            return e.getX() * (double) class_1041.WIDTH / Math.max(1, getWidth());
        }

        private double y(MouseEvent e) {
            return e.getY() * (double) class_1041.HEIGHT / Math.max(1, getHeight());
        }

        private static int button(MouseEvent e) {
            return e.getButton() == MouseEvent.BUTTON3 ? 1 : e.getButton() == MouseEvent.BUTTON2 ? 2 : 0;
        }

        private static int modifiers(InputEvent e) {
            return (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
        }

        /** AWT key code to GLFW key code (letters, digits and space are the same); -1 for keys the game doesn't know. */
        private static int glfwKey(int awt) {
            if ((awt >= KeyEvent.VK_A && awt <= KeyEvent.VK_Z) || (awt >= KeyEvent.VK_0 && awt <= KeyEvent.VK_9) || awt == KeyEvent.VK_SPACE) return awt;
            if (awt >= KeyEvent.VK_F1 && awt <= KeyEvent.VK_F12) return 290 + awt - KeyEvent.VK_F1;
            return switch (awt) {
                case KeyEvent.VK_ESCAPE -> 256;
                case KeyEvent.VK_ENTER -> 257;
                case KeyEvent.VK_TAB -> 258;
                case KeyEvent.VK_BACK_SPACE -> 259;
                case KeyEvent.VK_INSERT -> 260;
                case KeyEvent.VK_DELETE -> 261;
                case KeyEvent.VK_RIGHT -> 262;
                case KeyEvent.VK_LEFT -> 263;
                case KeyEvent.VK_DOWN -> 264;
                case KeyEvent.VK_UP -> 265;
                case KeyEvent.VK_PAGE_UP -> 266;
                case KeyEvent.VK_PAGE_DOWN -> 267;
                case KeyEvent.VK_HOME -> 268;
                case KeyEvent.VK_END -> 269;
                default -> -1;
            };
        }
    }
}
