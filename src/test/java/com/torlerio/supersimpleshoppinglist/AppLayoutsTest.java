/*
 * Checks every generated view binding against its layout, running on a plain Application so the
 * app's own startup code does not run. It lists the *Binding.class files in the databinding
 * package folder on the test class path and derives each layout name from the class name. It then
 * inflates that layout under the app theme and calls the binding's static bind on the root, which
 * throws if a view the binding requires is missing.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLayoutsTest {

    @Test
    public void eachBindingLayoutInflatesWithTheViewsItsBindingExpects() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // new File(URI) only accepts a file: URI, so this needs the compiled classes as plain
        // files, not inside a jar.
        File folder = new File(getClass().getClassLoader()
                .getResource("com/torlerio/supersimpleshoppinglist/databinding").toURI());
        for (String file : folder.list()) {
            if (!file.endsWith("Binding.class")) continue;
            Class<?> binding = Class.forName("com.torlerio.supersimpleshoppinglist.databinding."
                    + file.substring(0, file.length() - ".class".length()));
            // For example, ActivityMainBinding becomes ActivityMain, then Activity_Main, then
            // activity_main.
            String layout = binding.getSimpleName().replace("Binding", "")
                    .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
            int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
            // Inflated against a parent without attaching to it, so the root's layout params are
            // resolved as in real use.
            View root = LayoutInflater.from(context).inflate(id, new FrameLayout(context), false);
            Class<?> rootType = binding.getMethod("getRoot").getReturnType();
            assertTrue(layout + " root is " + root.getClass(), rootType.isInstance(root));
            for (Method method : binding.getMethods()) {
                // bind is static, hence the null receiver. Any exception it throws comes back
                // wrapped in InvocationTargetException and fails the test.
                if (method.getName().equals("bind")) method.invoke(null, root);
            }
        }
    }
}
