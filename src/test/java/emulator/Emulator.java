package emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet suite target/unity.jad in MicroEmulator's headless emulator, in this JVM, the
 * way the emulator runs it: its MIDlet class loader (classes the suite does not hold come from
 * the class path: the stand-ins of stubs/ and MicroEmulator), an in-memory record store, and keys
 * as key events on the current displayable. The camera and microphone are the stand-ins, fed by
 * the sample files in stubs/. Surefire forks one JVM per test class, so each class gets a fresh
 * emulator; within a class, each start ends the running MIDlet and starts the suite again in the
 * same emulator through its launcher, with fresh classes (and statics) of the suite.
 */
public final class Emulator {

    /** Key codes of MicroEmulator's default device. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the suite with the capture capabilities set and no record stores; waits for the
     * MIDlet to be created.
     */
    public static Emulator start() throws Exception {
        return start(new File("target/unity.jad"));
    }

    /**
     * Starts a copy of the suite in which the given resources (name without the leading '/', and
     * content) are added or replace the suite's own.
     */
    public static Emulator start(Map<String, byte[]> resources) throws Exception {
        File dir = Files.createTempDirectory("suite").toFile();
        Files.copy(new File("target/unity.jad").toPath(), new File(dir, "unity.jad").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ZipFile jar = new ZipFile("target/unity.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "unity.jar")));
        try {
            for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (resources.containsKey(entry.getName())) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                copy(jar.getInputStream(entry), out);
            }
            for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
                out.putNextEntry(new ZipEntry(resource.getKey()));
                out.write(resource.getValue());
            }
        } finally {
            out.close();
            jar.close();
        }
        return start(new File(dir, "unity.jad"));
    }

    /**
     * Starts a copy of the suite whose JAD has the given attributes (name and value) in place of
     * its own or added; MIDlet-1 names the MIDlet the emulator starts, e.g. "Dog, , orig.App".
     */
    public static Emulator startWithAttributes(Map<String, String> attributes) throws Exception {
        File dir = Files.createTempDirectory("suite").toFile();
        Files.copy(new File("target/unity.jar").toPath(), new File(dir, "unity.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(new File("target/unity.jad").toPath())) {
            int colon = line.indexOf(':');
            if (colon < 0 || !attributes.containsKey(line.substring(0, colon).trim())) jad.append(line).append('\n');
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            jad.append(attribute.getKey()).append(": ").append(attribute.getValue()).append('\n');
        }
        Files.write(new File(dir, "unity.jad").toPath(), jad.toString().getBytes("UTF-8"));
        return start(new File(dir, "unity.jad"));
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        in.close();
    }

    /** The suite last started; null until the emulator runs in this JVM. */
    private static File suite;

    /**
     * The first start runs the emulator; a later one ends the running MIDlet and opens the suite
     * in the same emulator, as its launcher does, with empty record stores unless they are kept.
     */
    public static Emulator start(File jad) throws Exception {
        return start(jad, false);
    }

    private static Emulator start(File jad, boolean keepStores) throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("stubs.camera.image", new File("stubs/camera.png").getAbsolutePath());
        System.setProperty("stubs.microphone.wav", new File("stubs/microphone.wav").getAbsolutePath());
        System.setProperty("stubs.speaker", "true");
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (suite == null) {
            Headless.main(new String[] {"--appclassloader", "delegating", "--rms", "memory",
                    jad.getAbsolutePath()});
        } else {
            if (previous != null && !(previous instanceof Launcher)) {
                // Told to end, the MIDlet stops its loop, which then ends it (notifyDestroyed), and
                // the emulator shows its launcher. (The emulator's own destroy would also stop the
                // display while the loop may still wait for its last repaint there.)
                new Emulator(previous).call(previous, "destroyApp", Boolean.TRUE);
                waitUntil("the MIDlet did not end", 5000, () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
            }
            if (!keepStores) clearRecordStores();
            // The emulator opens the suite in its launcher, where the user presses Start.
            MIDlet before = MIDletBridge.getCurrentMIDlet();
            Common.openMIDletUrlSafe(jad.toURI().toURL().toString());
            waitUntil("the launcher did not list the suite", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                    && MIDletBridge.getCurrentMIDlet() != before
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List
                    && ((List) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()).size() > 0);
            DisplayAccess launcher = MIDletBridge.getMIDletAccess().getDisplayAccess();
            Field start = Launcher.class.getDeclaredField("CMD_LAUNCH");
            start.setAccessible(true);
            launcher.commandAction((Command) start.get(null), launcher.getCurrent());
        }
        suite = jad;
        long end = System.currentTimeMillis() + 10000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous || midlet instanceof Launcher) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        return new Emulator(midlet);
    }

    /** Starts the suite that ran last again, in the same emulator: its record stores are kept. */
    public static Emulator restart() throws Exception {
        return start(suite, true);
    }

    /** Deletes the record stores of the emulator. */
    public static void clearRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Record id (from 1) of a record store, or null when the store or the record is missing. */
    public static byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the MIDlet has ended: the emulator has gone back to its launcher. */
    public boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * An interruption: another displayable (a call screen) comes over the app, which the emulator
     * reports to the app's canvas as hideNotify.
     */
    public void interrupt() throws Exception {
        interrupted = display().getCurrent();
        display().setCurrent(new Form("Call"));
    }

    /** The interruption ends: the app's canvas comes back (showNotify). */
    public void resumeFromInterruption() throws Exception {
        display().setCurrent(interrupted);
    }

    private Displayable interrupted;

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the condition holds; fails with the message after the time out. */
    public static void waitUntil(String message, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(message);
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** A class of the suite as the MIDlet class loader holds it. */
    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** The value of a field, static when target is a Class, looked up through the superclasses. */
    public Object get(Object target, String name) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    public void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls a method by name and argument count, looked up through the superclasses. */
    public Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The app's main object, AppMain.instance. */
    public Object app() throws Exception {
        return get(type("unnamed.AppMain"), "instance");
    }

    /** The mode on top of the app's mode stack. */
    public int mode() throws Exception {
        return ((Integer) call(app(), "getMode")).intValue();
    }

    /** The id of the scene on screen. */
    public int scene() throws Exception {
        return ((Integer) get(app(), "sceneId")).intValue();
    }

    /** Presses and releases a key, leaving the frame loop time to see each. */
    public void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Holds a key down for the time given, then releases it. */
    public void hold(int keyCode, long ms) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Whether the app shows the scene in the mode; the app changes scenes holding its lock. */
    private boolean shows(int mode, int scene) throws Exception {
        Object app = app();
        if (app == null) return false;
        synchronized (app) {
            return mode() == mode && scene() == scene;
        }
    }

    /** Waits until the app shows the scene in the mode; fails after the time out. */
    public void waitFor(int mode, int scene, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!shows(mode, scene)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected mode " + mode + " scene " + scene + ", was mode "
                        + (app() == null ? "-" : mode() + " scene " + scene()));
            }
            Thread.sleep(50);
        }
    }
}
