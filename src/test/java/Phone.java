import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet in MicroEmulator in this JVM (as Headless does), then reads the
 * game's statics and drives its canvas's key handlers. The game's classes come from MicroEmulator's
 * MIDlet class loader, so everything goes through reflection.
 */
public class Phone
{
    /**
     * Raw key codes handed to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    public final Common emulator;
    public final ClassLoader loader;

    private Phone(RecordStoreManager records) throws Exception
    {
        Headless headless = new Headless();
        // Headless builds its emulator but keeps it private, so it is taken out through
        // reflection.
        emulator = (Common) field(Headless.class, "emulator").get(headless);
        // An in-memory record store makes each start fresh unless records are passed in. The 128 x
        // 128 device matches the area the fight draws.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
            "--appclasspath", "target/classes", "Boxing"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        if (null != records)
        {
            // Reusing the record store manager of an earlier start carries its saved records over.
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        // The game's classes come from this loader and not the test's, so every access goes
        // through it.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();

        // MicroEmulator's MIDlet timer scans for tasks and waits for them under two separate locks,
        // so a task scheduled right as it starts (the canvas's tick) can miss its wake-up and leave
        // the game on the first splash screen. One more task once the canvas exists wakes it.
        waitFor(() -> null != get("Boxing", "gameCanvas"), "the canvas");
        ((Timer) get(get("Boxing", "gameCanvas"), "timer")).schedule(new MIDletTimerTask()
        {
            public void run()
            {
            }
        }, 0);
    }

    /** Starts the game and waits for its main menu. */
    public static Phone start() throws Exception
    {
        return start(null);
    }

    /** Starts the game again on the record stores of an earlier start. */
    public static Phone start(RecordStoreManager records) throws Exception
    {
        Phone phone = new Phone(records);
        // Stage 3 is the main menu.
        phone.waitForStage(3);
        return phone;
    }

    public RecordStoreManager records()
    {
        return emulator.getRecordStoreManager();
    }

    public Object get(String className, String name) throws Exception
    {
        return field(loader.loadClass(className), name).get(null);
    }

    public Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    public void set(String className, String name, Object value) throws Exception
    {
        field(loader.loadClass(className), name).set(null, value);
    }

    public Object call(String className, String name, Object... args) throws Exception
    {
        // Takes the first static method with this name and argument count; overloads with the same
        // count are not told apart.
        for (Method m : loader.loadClass(className).getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public int stage() throws Exception
    {
        return (Integer) get("BoxingScreen", "stage");
    }

    /**
     * Presses and releases a key on the game's canvas, on the host's event thread as the phone
     * delivers keys, and waits for the handlers to return.
     */
    public void key(int keyCode) throws Exception
    {
        Object canvas = get("Boxing", "gameCanvas");
        Class<?> type = loader.loadClass("GameController");
        Method pressed = type.getDeclaredMethod("keyPressed", int.class);
        Method released = type.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        ((Display) get("Boxing", "display")).callSerially(() -> {
            try
            {
                pressed.invoke(canvas, keyCode);
                released.invoke(canvas, keyCode);
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS) || null != failure[0])
        {
            throw new AssertionError("key " + keyCode, failure[0]);
        }
    }

    /** Presses keys in turn, each on the screen that the one before it opened. */
    public void keys(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            key(keyCode);
        }
    }

    /** Waits for a screen of the stage to be built and to hold the key focus. */
    public void waitForStage(int stage) throws Exception
    {
        waitFor(() -> {
            Object focused = get("Menu", "focused");
            // The stage alone is not enough. Key focus on an active BoxingScreen means the next
            // key reaches the new screen.
            return stage() == stage && null != focused && focused.getClass().getName().equals("BoxingScreen")
                && (Boolean) get(focused, "active");
        }, "stage " + stage);
    }

    /** Waits for a control of the current screen to show a text; some are set when it paints. */
    public void waitForText(int controlId, String text) throws Exception
    {
        waitFor(() -> text.equals(text(controlId)), text);
    }

    public void waitFor(Callable<Boolean> condition, String what) throws Exception
    {
        // Polls every 20 ms for up to 10 s. The failure message names the stage shown at that
        // moment.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("waited for " + what + " on stage " + stage());
            }
            Thread.sleep(20);
        }
    }

    /** The text that a control of the current screen shows. */
    public String text(int controlId) throws Exception
    {
        Object screen = null;
        // The last BoxingScreen in the root list is the one taken.
        for (Object root : (java.util.Vector<?>) get("Menu", "rootWidgets"))
        {
            if (root.getClass().getName().equals("BoxingScreen"))
            {
                screen = root;
            }
        }
        Method find = loader.loadClass("GameScreen").getDeclaredMethod("findById", int.class);
        Object control = find.invoke(screen, controlId);
        return null == control ? null : (String) field(loader.loadClass("Menu"), "text").get(control);
    }

    static Field field(Class<?> type, String name) throws Exception
    {
        // Walks the superclasses, since fields such as active and text are declared in Menu.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
