/*
 * Walks the app's start path screen by screen. follow builds whichever activity the last started
 * intent names, passing that intent on. show prints each shown text of the activity's view tree
 * and of an open dialog, then renders the decor view to a PNG named after the screen counter. The
 * run presses only the buttons needed to move on and waits on visible results, such as the
 * finishing login or a filled plate number.
 */
package com.elneto.caojil.citysafedefender;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (not part of the test run): the app from its launcher activity under
 * Robolectric, against the stub server. It follows the splash to the guide, the guide's button to
 * login, signs in with the stub server's first account, and for each screen prints its visible
 * texts and writes target/screens/N-Screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    /**
     * Counts shown screens; show increments it before naming the file, so the first file is
     * 1-SplashActivity.
     */
    private int screen = 0;

    @Test
    public void run() throws IOException {
        System.out.println("Stub server: " + server.getHost());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        // Waits past the splash delay, which StartTest places between 2000 and 3500 ms after
        // launch.
        idleFor(3100);
        Activity guide = follow(splash);
        show(guide);
        // The guide may open a prompt dialog; it is closed through its i_known button before the
        // guide's own button is pressed.
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt != null && prompt.isShowing()) {
            prompt.findViewById(R.id.i_known).performClick();
        }
        guide.findViewById(R.id.finish_guide).performClick();
        Activity login = follow(guide);
        ((EditText) login.findViewById(R.id.user_name)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("abc12345");
        show(login);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Sign-in counts as done once the login activity is finishing.
        waitFor("sign-in", login::isFinishing);
        Activity main = follow(login);
        waitFor("the home page's bike", () -> ((TextView) main.findViewById(R.id.platno)).getText().length() > 0);
        idleFor(3500);
        show(main);
    }

    private Activity follow(Activity from) {
        Intent next = nextStarted(from);
        try {
            // The class is loaded from the intent's component name and built with that same
            // intent, so it sees the extras it was started with.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) throws IOException {
        idleFor(0);
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append(" | dialog:");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        String name = ++screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== " + name + ":" + texts);
        // The bitmap takes the decor view's laid-out size, and root.draw paints into it; NATIVE
        // graphics mode makes this produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false for a view inside a hidden parent as well, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is listed by its hint in brackets, such as "[hint]", so empty
            // fields still appear in the output.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                texts.append(" \"").append(text).append('"');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
