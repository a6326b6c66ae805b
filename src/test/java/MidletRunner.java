/*
 * Runs the JUnit test classes inside MicroEmulator with no window. The first test needing it
 * builds the emulator and one MIDlet class loader, and each test instance is made from its class
 * loaded again through that loader. JUnit still builds the runner from the given class and reads
 * its annotations there, while createTest and methodInvoker work on the reloaded class, so test
 * code and the game classes it touches share one loader.
 */
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's 240x320 device with no window, and runs each test method on a copy of its class loaded by MicroEmulator's MIDlet class loader, so
 * that the game's classes are loaded as the host loads them: their resource calls rewritten to
 * read the MIDlet's resources, as on the phone. The loader drops annotations, so JUnit reads them
 * from the class it was given.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * One loader for the whole run, so the game classes and their static state are shared between
     * tests.
     */
    static MIDletClassLoader loader;

    public MidletRunner(Class testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * A non-null common marks the emulator as set up.
     */
    static Common common;

    private static void setUp() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test classpath; platformRequest refuses every request.
            public InputStream getResourceAsStream(String name) { return MidletRunner.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // The "Large" device description sets the emulated display.
        common.initParams(new ArrayList(), new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
    }

    /**
     * synchronized with the null check so a single loader is made even if tests are created on
     * several threads.
     */
    private static synchronized Class load(Class testClass) throws ClassNotFoundException {
        if (loader == null) {
            setUp();
            loader = new MIDletClassLoader(MidletRunner.class.getClassLoader());
            // The loader reads the test classes, the game classes and JUnit's jar, so Assert is
            // loaded by it too.
            loader.addURL(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation());
            loader.addURL(GameMidlet.class.getProtectionDomain().getCodeSource().getLocation());
            loader.addURL(org.junit.Assert.class.getProtectionDomain().getCodeSource().getLocation());
            // These emulator classes are left as they are rather than rewritten by the loader;
            // MIDlet resource reads then go through the same loader.
            loader.disableClassPreporcessing(org.microemu.Injected.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(testClass.getName());
    }

    protected Object createTest() throws Exception {
        return load(getTestClass().getJavaClass()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // The method is looked up by name on the reloaded class, since the
                    // FrameworkMethod belongs to the original; unwrapping
                    // InvocationTargetException lets JUnit report the assertion error itself.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        };
    }
}
