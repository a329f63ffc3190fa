package uk.co.zenretia.mentor.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads org.apache.http from the app's own httpclient/httpmime jars rather than the old copy inside
 * Robolectric's android-all, which the gateway calls (DefaultHttpClient) cannot mix with.
 */
public class GatewayTestRunner extends RobolectricTestRunner
{
    public GatewayTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
