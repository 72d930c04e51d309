/*
 * start() decides which activity ends up shown: MainActivity alone, the login screen it asks for,
 * or MainActivity again after a successful login. show() draws that activity's decor view into a
 * bitmap and writes it as a PNG. It then hands the same view tree to printTexts(), which prints
 * visible texts depth first.
 */
package br.com.ixrenor.EADIM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import br.com.ixrenor.EADIM.Login.LoginActivity;

/**
 * The README's start command (not one of the tests): launches the app under Robolectric as the
 * launcher would, with the stand-in server, saves a screenshot of what shows under target/ and
 * prints the texts on screen. With -Dlogin=... -Dpassword=... it logs in on the login screen first
 * and shows Início with the courses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity main = Device.launch();
        Activity shown = main;
        // A launch that needs a login asks to start LoginActivity. With no such request,
        // MainActivity itself is captured.
        if (shadowOf(main).peekNextStartedActivity() != null) {
            LoginActivity login = Device.startNext(main, LoginActivity.class);
            shown = login;
            if (System.getProperty("login") != null) {
                Steps.type(login, R.id.edtLogin, System.getProperty("login"));
                Steps.type(login, R.id.edtPassword, System.getProperty("password", ""));
                login.findViewById(R.id.btnLogin).performClick();
                // Login ends in one of two ways: the screen finishes on success, or an alert
                // appears on failure. The wait stops at whichever comes first.
                Device.idleUntil(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
                if (login.isFinishing()) {
                    Steps.reachHome(main, login);
                    shown = main;
                } else {
                    // On failure the login screen stays as the captured activity, and the alert's
                    // message is printed for the reader.
                    System.out.println("Alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                }
            }
        }
        Device.idle();
        show(shown, new File("target/screenshot.png"));
    }

    static void show(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the screen
        // qualifiers above. Native graphics mode is what makes draw() produce real pixels here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or fully transparent view cuts off its whole subtree, so text inside it is not
        // printed even when the text's own view is visible.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
