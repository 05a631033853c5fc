package com.melneza.bookcatch;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner whose sandboxes share one stand-in server: the classes of package standin
 * are loaded once for the JVM, outside the sandboxes. A test class marked {@link FreshLibrary} gets
 * a sandbox of its own, where the library's classes load anew as in a new process.
 */
public class StandInRunner extends RobolectricTestRunner {

    /** The library starts anew for this test class: its static state is first loaded here. */
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
    public @interface FreshLibrary {
    }

    private final Class<?> testClass;

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        this.testClass = testClass;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(
                super.createClassLoaderConfig(method)).doNotAcquirePackage("standin.");
        if (testClass.isAnnotationPresent(FreshLibrary.class)) {
            // a class name no sandbox loads, so that this configuration, and so the sandbox, is this class's own
            builder.doNotAcquireClass("fresh." + testClass.getName());
        }
        return builder.build();
    }
}
