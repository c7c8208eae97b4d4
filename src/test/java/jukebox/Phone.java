package jukebox;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs each test in a jukebox of its own, started as MicroEmulator starts it with no window: the
 * MIDlet and the test class are loaded by the emulator's MIDlet class loader, so that the test
 * reaches the same classes and resources as the program. That loader makes its own copies of the
 * emulator's classes, so a test reaches the phone only through this class: it sends keys and taps
 * to the display, and keeps the URLs the program asks the phone to open in {@link #requests}.
 */
public final class Phone extends BlockJUnit4ClassRunner {
    public static final List<String> requests = new ArrayList<String>();
    /**
     * Kept across starts, so start(true) reopens the store of the jukebox before.
     */
    private static RecordStoreManager records;
    /** the jukebox started last, and its MIDlet class loader */
    private static MIDlet midlet;
    private static ClassLoader loader;

    public Phone(Class<?> test) throws InitializationError {
        super(test);
    }

    /**
     * Starts the jukebox with a new record store, or with the one of the jukebox before it.
     */
    public static ClassLoader start(boolean keepRecords) throws Exception {
        if (!keepRecords) {
            // A new in-memory store, so no test sees another's records.
            records = new MemoryRecordStoreManager();
        }
        requests.clear();
        Common emulator = new Common(new Context());
        emulator.setRecordStoreManager(records);
        // The tests' class path is also the application's, so the MIDlet loader loads the test
        // classes too.
        String tests = Phone.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // 240x320 is the screen the tests tap on; the jad gives the properties getAppProperty
        // reads.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--propertiesjad", "jukebox.jad",
            "--appclasspath", tests, "--appclassloader", "delegating", "--quiet", "jukebox.cMIDlet")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        ((MIDletClassLoader) loader).disableClassPreporcessing(Phone.class);
        return loader;
    }

    /**
     * Ends the frame loop of the jukebox started last, and leaves it closing when it is destroyed.
     */
    public static void stop() throws Exception {
        Class<?> canvas = loader.loadClass("jukebox.MainCanvas");
        // With running false the loop ends; showNotify wakes a loop stopped by hideNotify, so it
        // sees the flag.
        canvas.getField("running").setBoolean(null, false);
        Object instance = canvas.getField("instance").get(null);
        if (instance != null) {
            canvas.getMethod("showNotify").invoke(instance);
        }
        Thread thread = (Thread) canvas.getField("thread").get(null);
        if (thread != null) {
            // Waits at most 5 s, so a loop that does not end cannot hang the run.
            thread.join(5000);
        }
        loader.loadClass("jukebox.cMIDlet").getField("state").setInt(null, 0);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void keyPressed(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** a key let go of after the key that closed the jukebox reaches no one */
    public static void keyReleased(int keyCode) {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(keyCode);
        }
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static MIDlet currentMIDlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                start(false);
                try {
                    // The test is loaded again through the MIDlet loader, so its static fields are
                    // the program's.
                    Class<?> test = loader.loadClass(getTestClass().getName());
                    test.getMethod(method.getName()).invoke(test.newInstance());
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection exception, so JUnit reports the test's own failure.
                    throw e.getCause();
                } finally {
                    // Runs after a failure too, so no frame loop runs on into the next test.
                    stop();
                }
            }
        };
    }

    /** the phone with no window, as MicroEmulator's headless mode has it */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            requests.add(url);
            // false: the MIDlet need not exit before the URL is opened, as MIDP defines the
            // return.
            return false;
        }
    }
}
