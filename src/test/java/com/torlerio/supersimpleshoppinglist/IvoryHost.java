package com.torlerio.supersimpleshoppinglist;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Ivory core and PlatformHelper live once per test JVM; Robolectric makes an application per
 * test. This points them at the test's application and launch, as a new process would.
 */
public final class IvoryHost {
    private IvoryHost() {}

    @SuppressWarnings("unchecked")
    public static void launch(long launchCount) throws Exception {
        Field values = Ivory_Java.Metrics.class.getDeclaredField("_values");
        values.setAccessible(true);
        ((Map<String, Object>) values.get(Ivory_Java.Instance.Metrics)).put(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount, launchCount);
    }

    /** PlatformHelper follows this application's FragmentActivity and MainActivity screens. */
    public static void follow(Application application) throws Exception {
        Method initialize = PlatformHelper.class.getDeclaredMethod("Initialize", Application.class, List.class);
        initialize.setAccessible(true);
        initialize.invoke(PlatformHelper.Instance, application, Arrays.asList(FragmentActivity.class.getName(), "MainActivity"));
        if (PlatformHelper.Instance.GetApplication() != application) {
            application.registerActivityLifecycleCallbacks(PlatformHelper.Instance);
        }
    }
}
