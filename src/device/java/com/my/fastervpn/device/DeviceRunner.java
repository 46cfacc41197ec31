package com.my.fastervpn.device;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Robolectric as the device: the app's process gets its manifest's content providers before
 * Application.onCreate, and Device.Services answers the app's service calls. Use it with
 * LazyApplication(ON), so that Device.start() points the app at the local server first.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] all = Arrays.copyOf(shadows, shadows.length + 1);
        all[shadows.length] = Device.Services.class;
        return all;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
