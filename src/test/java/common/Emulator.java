package common;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a MIDlet in MicroEmulator inside the test JVM, as org.microemu.app.Headless does
 * (176x220 default device, empty in-memory RMS). The MIDlet's classes come from
 * MicroEmulator's own class loader, so its fields are reached by reflection through dotted
 * paths from the MIDlet: "canvas.game.state", "canvas.game.levels.game.entities.0.posX"
 * (a number indexes an array). Each start() loads the classes anew: fresh statics.
 */
public class Emulator {
    public static MIDlet midlet;

    /** Starts common.MainMIDlet as Headless does. */
    public static MIDlet start() throws Exception {
        String className = "common.MainMIDlet";
        // Headless keeps its Common in a private field. Reflection takes it so this test can call
        // initParams and initMIDlet itself.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(new Headless());
        // The in-memory record store gives every start empty saved data. The MIDlet class name
        // goes last.
        ArrayList args = new ArrayList(Arrays.asList(new String[] {
            "--rms", "memory", "--logCallLocation", "false", className}));
        common.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A failed start shows only in the log, so a missing or different current MIDlet is the
        // sign to stop here.
        if (midlet == null || !midlet.getClass().getName().equals(className)) {
            throw new IllegalStateException(className + " did not start (see the log above)");
        }
        // Returns only once the event queue has handled what the start put in it.
        onEventThread(null);
        return midlet;
    }

    /** Starts the game, lets the splash and the logo pass at once and answers the first-start
     *  question about sound with the right soft key (no sound): the main menu is then shown. */
    public static MIDlet toMainMenu() throws Exception {
        start();
        waitFor("canvas.game.state", new Integer(27), 2000);
        endTimer(27);
        waitFor("canvas.game.state", new Integer(-1), 2000);
        endTimer(-1);
        waitFor("canvas.game.state", new Integer(34), 2000);
        // The right soft key answers no sound.
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 2000);
        return midlet;
    }

    /** Ends the timed screen of the given state at once. The game thread starts the timer when it
     *  reads 0, and may write over an early value: it is set again until the state moves on. */
    private static void endTimer(int state) throws Exception {
        // Sets the timer at most 100 times, 20 ms apart (about 2 s), and stops as soon as the
        // state moves on. The value is 1, not 0, because 0 is what the game thread starts the
        // timer from.
        for (int i = 0; i < 100 && new Integer(state).equals(get("canvas.game.state")); i++) {
            set("canvas.game.stateTimer", new Long(1));
            Thread.sleep(20);
        }
    }

    /** Unlocks every level with the cheat code on the Language screen, then picks level n from
     *  Select level and pages through its briefing until the level is played (state 10). */
    public static MIDlet startLevel(int n) throws Exception {
        toMainMenu();
        enterCheatCode();
        // Two right soft keys leave Language, then Settings, back to the main menu.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 2000);
        // After the cheat, main menu item 0 is Select level.
        select(0);
        // Levels 1 to 5 are in the first group, 6 and 7 in the second, 8 alone in the third. For
        // example, level 7 is group 1, item 1.
        select(n < 6 ? 0 : n < 8 ? 1 : 2);
        select(n < 6 ? n - 1 : n < 8 ? n - 6 : 0);
        return play();
    }

    /** Opens Settings, then Language, and keys in the code of GameFlow.cheatCode there. */
    public static void enterCheatCode() throws Exception {
        select(1);
        select(0);
        // This must match GameFlow.cheatCode key for key; changing one needs the other changed
        // too.
        int[] cheat = {LEFT, DOWN, LEFT, RIGHT, DOWN, RIGHT, LEFT, LEFT, RIGHT, RIGHT};
        for (int i = 0; i < cheat.length; i++) {
            press(cheat[i]);
        }
    }

    /** Pages through a briefing (state 16) or a level's end (26) until a level is played (state 10). */
    public static MIDlet play() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // SELECT is pressed only in states 16 and 26; any other state is just waited out, for 10 s
        // in all.
        while (!get("canvas.game.state").equals(new Integer(10)) && System.currentTimeMillis() < end) {
            Object state = get("canvas.game.state");
            if (state.equals(new Integer(16)) || state.equals(new Integer(26))) {
                press(SELECT);
            }
            Thread.sleep(100);
        }
        // Turns a timeout into an AssertionError that names the last state.
        waitFor("canvas.game.state", new Integer(10), 100);
        return midlet;
    }

    /** Moves the highlight of the current menu to item i and chooses it. */
    public static void select(int i) throws Exception {
        // i must be an existing item, since there is no limit on presses. DOWN wraps at the end,
        // so any item is reached.
        while (((ChoiceGroup) get("canvas.game.screen.list")).getSelectedIndex() != i) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int key, long ms) throws Exception {
        keyDown(key);
        Thread.sleep(ms);
        keyUp(key);
    }

    public static void keyDown(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        onEventThread(null);
        // The 100 ms pause lets the game loop see the key held before the next step.
        Thread.sleep(100);
    }

    public static void keyUp(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        onEventThread(null);
        Thread.sleep(100);
    }

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /** Presses and releases a key (-6/-7 soft keys, -1..-5 arrows and select, 48..57 digits)
     *  through the display's event queue, and returns once the canvas has had both calls
     *  (or the MIDlet has ended on it) and the game loop has had the time to take them. */
    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        onEventThread(null);
        // The 100 ms pause gives the game loop time to act on the key before the test reads any
        // field.
        Thread.sleep(100);
    }

    /** The value at a dotted path from the MIDlet. */
    public static Object get(String path) throws Exception {
        return walk(midlet, null, path, false, null);
    }

    /** Sets the field at a dotted path from the MIDlet (an int field takes an Integer, a byte a Byte...). */
    public static void set(String path, Object value) throws Exception {
        walk(midlet, null, path, true, value);
    }

    /** The value at a dotted path from a static field of a MIDlet class, e.g. ("common.Toolkit", "level"). */
    public static Object getStatic(String className, String path) throws Exception {
        // The class comes through the MIDlet's loader; the test's own loader would give another
        // copy of the class, with other statics.
        return walk(null, Class.forName(className, true, midlet.getClass().getClassLoader()), path, false, null);
    }

    public static void setStatic(String className, String path, Object value) throws Exception {
        walk(null, Class.forName(className, true, midlet.getClass().getClassLoader()), path, true, value);
    }

    /** Calls a method on the object at a dotted path (int arguments are passed as Integer). */
    public static Object call(String path, String method, Object[] args) throws Exception {
        return invoke(get(path), null, method, args);
    }

    /** Calls a static method of a MIDlet class, e.g. ("common.Toolkit", "loadConfig", new Object[0]). */
    public static Object callStatic(String className, String method, Object[] args) throws Exception {
        return invoke(null, Class.forName(className, true, midlet.getClass().getClassLoader()), method, args);
    }

    private static Object invoke(Object target, Class type, String name, Object[] args) throws Exception {
        // Only the class's own methods are searched. The first one with a matching name and
        // argument count wins, so overloads of the same count cannot be told apart.
        Method[] methods = (target != null ? target.getClass() : type).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                try {
                    return methods[i].invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the test sees the method's own exception.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Polls get(path) until its value prints as value does (so 1 matches a byte, short or int 1);
     *  throws AssertionError with the last value after ms milliseconds. */
    public static void waitFor(String path, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Object now = get(path);
        // Values are compared as printed text: a Byte 1 and an Integer 1 both print "1", and
        // Boolean.FALSE prints "false".
        while (!String.valueOf(now).equals(String.valueOf(value))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + now + " after " + ms + " ms, not " + value);
            }
            Thread.sleep(20);
            now = get(path);
        }
    }

    /** What the current Canvas paints, painted on the event thread into a new Image (read it with getRGB). */
    public static Image screen() throws Exception {
        Canvas canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint is protected in Canvas. Invoking Canvas's method on the current canvas runs the
        // subclass's override.
        Method paint = Canvas.class.getDeclaredMethod("paint", new Class[] {Graphics.class});
        paint.setAccessible(true);
        onEventThread(new Object[] {paint, canvas, image.getGraphics()});
        return image;
    }

    /** Ends the MIDlet: destroyApp(true), then notifyDestroyed (MicroEmulator closes its players,
     *  joins its threads in the background and shows its launcher). Does nothing if it has quit. */
    public static void stop() throws Exception {
        // Only a MIDlet that is still current is ended; one that quit by itself, as on yes to the
        // quit question, is left alone.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet.notifyDestroyed();
        }
        midlet = null;
    }

    /** Waits until the event queue has handled what is in it before (or the MIDlet has ended);
     *  call, if not null, is {method, target, argument} to invoke there. */
    private static void onEventThread(final Object[] call) throws Exception {
        final Object[] done = new Object[1];
        // callSerially runs after the events queued before it, so its run marks that those are
        // done.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                // The result is TRUE when there is no call, so a non-null value always means the
                // runnable ran.
                Object result = Boolean.TRUE;
                try {
                    if (call != null) ((Method) call[0]).invoke(call[1], new Object[] {call[2]});
                } catch (Throwable e) {
                    result = e instanceof InvocationTargetException ? e.getCause() : e;
                }
                synchronized (done) { done[0] = result; done.notifyAll(); }
            }
        });
        long end = System.currentTimeMillis() + 5000;
        synchronized (done) {
            // Short waits recheck whether the MIDlet has ended, since an ended MIDlet's queue may
            // never run the runnable.
            while (done[0] == null && System.currentTimeMillis() < end && MIDletBridge.getCurrentMIDlet() == midlet) {
                done.wait(20);
            }
        }
        // An ended MIDlet is no error for a plain wait, but a call needs its result.
        if (done[0] == null && (call != null || MIDletBridge.getCurrentMIDlet() == midlet)) {
            throw new AssertionError("the event thread did not get to it in 5 s");
        }
        // An exception thrown on the event thread, such as from paint, is rethrown on the test
        // thread.
        if (done[0] instanceof Throwable) throw new RuntimeException((Throwable) done[0]);
    }

    private static Object walk(Object at, Class type, String path, boolean write, Object value) throws Exception {
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            boolean last = i == names.length - 1;
            // A segment is read as an array index only when the current value is an array.
            if (at != null && at.getClass().isArray()) {
                int n = Integer.parseInt(names[i]);
                if (last && write) Array.set(at, n, value); else at = Array.get(at, n);
            } else {
                // While at is null (the first step of a static path), the field is looked up on
                // type and read with a null target.
                Field f = field(at != null ? at.getClass() : type, names[i]);
                if (last && write) f.set(at, value); else at = f.get(at);
            }
            // A null is allowed only at the last segment, where it is returned as the value.
            if (at == null && !last) throw new NullPointerException(path + ": " + names[i] + " is null");
        }
        return write ? null : at;
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's own fields, so the search walks up the
        // superclasses to reach inherited ones.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
