package com.belrero.gxetc;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.server.StandInServer;

/**
 * Starts the stand-in server once, on a free port, and points the app at it (gxetc.server)
 * before any application of a test is created. The server stays outside the sandbox, so the
 * tests and the runner share one instance.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public static StandInServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppTestRunner.class) {
            if (server == null) {
                server = StandInServer.start(0);
                System.setProperty("gxetc.server", server.url());
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.server")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }
}
