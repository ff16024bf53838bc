package com.torlerio.supersimpleshoppinglist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.torlerio.supersimpleshoppinglist.utils.ChipsView;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: the README's start command (mvn -o test -Dtest=ShowMainScreen). It starts the app as
 * Android does (the manifest's Application, then the launcher activity), adds the items given as
 * -Ditems to the first list through the add dialog, as a user does, prints what the main screen
 * shows and saves a picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String items = System.getProperty("items", "2 milk, bread, apples");
        if (!items.isEmpty()) {
            activity.findViewById(R.id.fab).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((ChipsView) dialog.findViewById(R.id.chipsView)).getEditText().setText(items);
            dialog.findViewById(R.id.buttonColor1).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/main-screen.png");
    }

    /** Each shown text, indented by depth; list headers and items are tagged as the app tags them. */
    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        Object tag = view.getTag();
        String mark = tag instanceof String && ((String) tag).startsWith("cv") ? "list " + ((String) tag).substring(2) + ":" : null;
        if (mark != null) System.out.println(indent + mark);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), mark != null ? indent + "  " : indent);
        }
    }
}
