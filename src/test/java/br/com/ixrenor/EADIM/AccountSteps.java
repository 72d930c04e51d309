package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowAlertDialog;

import br.com.ixrenor.EADIM.Login.LoginActivity;

/** What a user does and sees in the account jobs, shared by their tests. */
final class AccountSteps {

    private AccountSteps() {
    }

    /** Launches the app and logs in on its login screen; returns once Início lists the courses. */
    static MainActivity logIn(String login, String password) {
        MainActivity main = Device.launch();
        logIn(main, Device.startNext(main, LoginActivity.class), login, password);
        return main;
    }

    /** Types the login and password, taps Entrar and waits for Início with its courses. */
    static void logIn(MainActivity main, LoginActivity screen, String login, String password) {
        type(screen, R.id.edtLogin, login);
        type(screen, R.id.edtPassword, password);
        screen.findViewById(R.id.btnLogin).performClick();
        reachHome(main, screen);
    }

    /** Waits for the login screen to finish, hands its result to MainActivity and waits for Início. */
    static void reachHome(MainActivity main, LoginActivity screen) {
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, main);
        RecyclerView home = main.getInicioFragment().getView().findViewById(R.id.recycler);
        Device.idleUntil(() -> home.getAdapter() != null && home.getAdapter().getItemCount() > 2);
    }

    /** Taps the button that ends the screen, waits for it to finish and hands its result back. */
    static void submit(Activity screen, int button, Activity to) {
        screen.findViewById(button).performClick();
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, to);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the side menu and taps its row at this position. */
    static void tapMenu(MainActivity main, int position) {
        main.findViewById(R.id.ivMenu).performClick();
        menuRow(main, position).performClick();
        Device.idle();
    }

    static View menuRow(MainActivity main, int position) {
        return row(main.findViewById(R.id.rvMenu), position);
    }

    /** The row at this position of the list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Device.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page or screen MainActivity shows. */
    static Fragment shown(MainActivity main) {
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /** Waits for an alert with this message. */
    static void assertAlert(String message) {
        try {
            Device.idleUntil(() -> message.equals(alertMessage()));
        } catch (AssertionError e) {
            assertEquals(message, alertMessage());
        }
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for this text (a snackbar's, say) to show in the activity. */
    static void assertShows(Activity activity, String text) {
        try {
            Device.idleUntil(() -> shows(activity.getWindow().getDecorView(), text));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + text);
        }
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
