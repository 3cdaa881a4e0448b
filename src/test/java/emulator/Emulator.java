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

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet suite target/unity.jad in MicroEmulator's headless emulator, in this JVM, the
 * way the emulator runs it: its MIDlet class loader (classes the suite does not hold come from
 * the class path: the stand-ins of stubs/ and MicroEmulator), an in-memory record store, and keys
 * as key events on the current displayable. The camera and microphone are the stand-ins, fed by
 * the sample files in stubs/. Surefire forks one JVM per test class, so each class gets a fresh
 * emulator.
 */
public final class Emulator {

    /** Key codes of MicroEmulator's default device. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the suite with the capture capabilities set; waits for the MIDlet to be created. */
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

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        in.close();
    }

    private static Emulator start(File jad) throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("stubs.camera.image", new File("stubs/camera.png").getAbsolutePath());
        System.setProperty("stubs.microphone.wav", new File("stubs/microphone.wav").getAbsolutePath());
        System.setProperty("stubs.speaker", "true");
        Headless.main(new String[] {"--appclassloader", "delegating", "--rms", "memory",
                jad.getAbsolutePath()});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        return new Emulator(MIDletBridge.getCurrentMIDlet());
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
        return ((Integer) call(app(), "getState2")).intValue();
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

    /** Waits until the app shows the scene in the mode; fails after the time out. */
    public void waitFor(int mode, int scene, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (app() == null || mode() != mode || scene() != scene) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected mode " + mode + " scene " + scene + ", was mode "
                        + (app() == null ? "-" : mode() + " scene " + scene()));
            }
            Thread.sleep(50);
        }
    }
}
