import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode, as the README's run command
 * does in a window, and reaches its classes, which live in the emulator's MIDlet class loader.
 */
public final class Emulator {
    /**
     * Negative key codes for navigation and soft keys, passed to the canvas unchanged.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The MIDlet's classes come from target/classes through the emulator's loader; same-named
     * classes seen through the test's own loader would be different classes with separate static
     * fields.
     */
    private static ClassLoader loader;

    /** Starts the MIDlet once per test JVM and waits for the main menu. */
    public static synchronized void start() throws Exception {
        // Test classes sharing a JVM share one running MIDlet and its state, and properties set
        // after the first start have no effect at startup.
        if (loader != null) {
            return;
        }
        // The 240x320 device matches the 240x320 image MmsTest paints into.
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "--propertiesjad", "PhotoFrame.jad",
                "MainMIDlet" });
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s; if no MIDlet appears, the next line throws NullPointerException.
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitForScreen("ActionHandler");
    }

    public static Class<?> cls(String name) throws Exception {
        // Initialises the class, so its static initialisers have run before its fields are read.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so superclasses are searched upward,
        // and a subclass field hides a same-named one above it.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** A static field of a MIDlet class. */
    public static Object get(String className, String name) throws Exception {
        return field(cls(className), name).get(null);
    }

    /** A field of a MIDlet object. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(cls(className), name).set(null, value);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a static method of a MIDlet class, chosen by name and argument count. */
    public static Object call(String className, String name, Object... args) throws Exception {
        return invoke(cls(className), null, name, args);
    }

    /** Calls a method of a MIDlet object, chosen by name and argument count. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Methods with equal names and argument counts cannot be told apart here; the one used is
     * whichever getDeclaredMethods lists first, an order that is not fixed.
     */
    private static Object invoke(Class<?> c, Object target, String name, Object[] args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Method.invoke unboxes wrapper arguments for primitive parameters and wraps
                    // anything the method throws in InvocationTargetException.
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    public static String text(int index) throws Exception {
        return ((String[]) get("TextRenderer", "strings"))[index];
    }

    public static String screen() throws Exception {
        Object current = get("StateManager", "currentState");
        // Null before any screen has been set.
        return current == null ? null : current.getClass().getName();
    }

    /** The registered screen object of a screen class. */
    public static Object screenObject(String className) throws Exception {
        Object[] states = (Object[]) get("StateManager", "states");
        for (int i = 0; i < states.length; i++) {
            // Slots may be null; the first object of the named class is returned.
            if (states[i] != null && states[i].getClass().getName().equals(className)) {
                return states[i];
            }
        }
        throw new AssertionError("no screen " + className);
    }

    public static void waitForScreen(String className) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!className.equals(screen())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + className + " but is " + screen());
            }
            Thread.sleep(20);
        }
        // Being current is not enough; the screen may still be sliding in.
        settle();
    }

    /** Waits until the current screen has slid in and a few frames have passed. */
    public static void settle() throws Exception {
        Thread.sleep(150);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object current = get("StateManager", "currentState");
            // originX 0 means the slide is over; after 5 s the wait gives up without failing.
            if (((Integer) get(current, "originX")).intValue() == 0) {
                break;
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** The current screen painted into an image of the screen's size: its ARGB pixels, row by row. */
    public static int[] screenPixels() throws Exception {
        int w = ((Integer) get("PhotoFrameCanvas", "screenWidth")).intValue();
        int h = ((Integer) get("PhotoFrameCanvas", "screenHeight")).intValue();
        Object image = call("javax.microedition.lcdui.Image", "createImage", Integer.valueOf(w), Integer.valueOf(h));
        Object current = get("StateManager", "currentState");
        for (int i = 0; i < 2; i++) { // keeps the canvas from painting meanwhile (a paint under way clears it)
            set("PhotoFrameCanvas", "painting", Boolean.TRUE);
            Thread.sleep(50);
        }
        set(current, "repaintPending", Boolean.TRUE);
        call(current, "paint", call(image, "getGraphics"));
        set("PhotoFrameCanvas", "painting", Boolean.FALSE);
        int[] pixels = new int[w * h];
        call(image, "getRGB", pixels, Integer.valueOf(0), Integer.valueOf(w), Integer.valueOf(0), Integer.valueOf(0),
                Integer.valueOf(w), Integer.valueOf(h));
        return pixels;
    }

    /** Presses and releases a key on the canvas, as the phone's keypad does. */
    public static void key(int keyCode) throws Exception {
        Object canvas = get("PhotoFrameCanvas", "instance");
        call(canvas, "keyPressed", Integer.valueOf(keyCode));
        call(canvas, "keyReleased", Integer.valueOf(keyCode));
        // Leaves time for the key's effect to show before the caller reads state.
        Thread.sleep(120);
    }

    /** A tap at one point of the screen. */
    public static void tap(int x, int y) throws Exception {
        Object canvas = get("PhotoFrameCanvas", "instance");
        call(canvas, "pointerPressed", Integer.valueOf(x), Integer.valueOf(y));
        Thread.sleep(100);
        call(canvas, "pointerReleased", Integer.valueOf(x), Integer.valueOf(y));
        Thread.sleep(150);
    }

    /** Presses at one point, drags to another and releases there. */
    public static void drag(int x, int y, int toX, int toY) throws Exception {
        Object canvas = get("PhotoFrameCanvas", "instance");
        call(canvas, "pointerPressed", Integer.valueOf(x), Integer.valueOf(y));
        Thread.sleep(80);
        // One drag event at the end point, so the whole move arrives in a single step.
        call(canvas, "pointerDragged", Integer.valueOf(toX), Integer.valueOf(toY));
        Thread.sleep(120);
        call(canvas, "pointerReleased", Integer.valueOf(toX), Integer.valueOf(toY));
        Thread.sleep(120);
    }
}
