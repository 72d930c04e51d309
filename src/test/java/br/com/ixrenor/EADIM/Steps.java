package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.Curso.ModuloFragment;
import br.com.ixrenor.EADIM.Login.LoginActivity;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What a user does and sees in the app, and the device's part around it, shared by the job tests. */
final class Steps {

    /**
     * Only static steps; never instantiated.
     */
    private Steps() {
    }

    /** Launches the app and logs in on its login screen; returns once Início lists the courses. */
    static MainActivity logIn(String login, String password) {
        return logIn(Device.launch(), login, password);
    }

    /** Logs in on the login screen that MainActivity asked for and waits for Início. */
    static MainActivity logIn(MainActivity main, String login, String password) {
        // Launch must have requested LoginActivity, otherwise startNext finds nothing to start.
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

    /**
     * Waits for the login screen to finish, hands its result to MainActivity and waits for Início and
     * the other pages' calls.
     */
    static void reachHome(MainActivity main, LoginActivity screen) {
        // The login screen finishes only on a successful login. Its result is then delivered to
        // main.
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, main);
        // More than two rows in Início is taken as the course list having arrived.
        Device.idleUntil(() -> home(main).getAdapter() != null && home(main).getAdapter().getItemCount() > 2);
        // The ERP user id is set by a later call. Nonzero means it has returned, and settle lets
        // the remaining calls finish.
        Device.idleUntil(() -> AppGlobal.getInstance().getIdUserERP() != 0);
        Device.settle();
    }

    /** Taps the button that ends the screen, waits for it to finish and hands its result back. */
    static void submit(Activity screen, int button, Activity to) {
        screen.findViewById(button).performClick();
        // The result exists only once the screen has finished, so wait before returning it.
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, to);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /** The drawable resource an ImageView shows. */
    static int image(View row, int id) {
        // Reads the resource the drawable was created from. An ImageView with no drawable fails
        // here.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void tap(View row, int id) {
        row.findViewById(id).performClick();
        Device.idle();
    }

    static RecyclerView home(MainActivity main) {
        return main.getInicioFragment().getView().findViewById(R.id.recycler);
    }

    static String title(MainActivity main) {
        return text(main, R.id.tvTitulo);
    }

    static int topBarColor(MainActivity main) {
        return ((ColorDrawable) main.getRlTopo().getBackground()).getColor();
    }

    /** Opens the side menu and taps its row at this position. */
    static void menu(MainActivity main, int position) {
        main.findViewById(R.id.ivMenu).performClick();
        menuRow(main, position).performClick();
        Device.idle();
    }

    static View menuRow(MainActivity main, int position) {
        return row(main.<RecyclerView>findViewById(R.id.rvMenu), position);
    }

    /** Cursos → the course card in the row → Módulos: the course card first, then its modules. */
    static ListView modules(MainActivity main, int courseRow) {
        // Position 1 of the side menu is Cursos.
        menu(main, 1);
        ListView courses = shown(main, CursoFragment.class).getView().findViewById(R.id.listView);
        row(courses, courseRow).findViewById(R.id.rlFundo).performClick();
        ListView modules = shown(main, ModuloFragment.class).getView().findViewById(R.id.listView);
        // Row 0 is the course card, so more than one row means modules have arrived.
        Device.idleUntil(() -> modules.getAdapter() != null && modules.getCount() > 1);
        return modules;
    }

    /** The list of the screen shown now, once it has rows. */
    static ListView list(MainActivity main) {
        // The screen is looked up again on each poll because the shown screen can change while
        // waiting.
        Device.idleUntil(() -> screen(main).findViewById(R.id.listView) instanceof ListView
                && ((ListView) screen(main).findViewById(R.id.listView)).getCount() > 1);
        return screen(main).findViewById(R.id.listView);
    }

    /** Scrolls the list to the row, as a finger would, and returns the row's view. */
    static View row(ListView list, int position) {
        Device.idleUntil(() -> list.getCount() > position);
        // ListView only keeps views for visible rows, so it is scrolled first. The child index is
        // the position minus the first visible one.
        list.setSelection(position);
        Device.idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row's view in a RecyclerView, once it is bound. */
    static View row(RecyclerView list, int position) {
        Device.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // RecyclerView binds only laid-out rows. The holder stays null until the scroll has been
        // laid out.
        list.scrollToPosition(position);
        Device.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page or screen MainActivity shows. */
    static Fragment shown(MainActivity main) {
        // Returns the first visible fragment in the manager's order, or null if none is visible.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /** The shown screen of this type, once it is there. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment[] found = new Fragment[1];
        Device.idleUntil(() -> {
            for (Fragment f : main.getFragmentManager().getFragments()) {
                // The last match in the manager's list wins, so a newer screen of the same type
                // pushed over an older one is picked.
                if (type.isInstance(f) && f.isAdded() && !f.isHidden() && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The view of the page or pushed screen shown now. */
    static View screen(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.flContainer);
        // Scans from the last child down, so a screen pushed over a page wins over the page.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no screen shown");
    }

    /**
     * Pulls the list down in a SwipeRefreshLayout as a finger does. The spinner's view animation,
     * whose end calls the refresh listener, does not run on this host, so its end is played here.
     */
    static void pull(View view) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
        long t = SystemClock.uptimeMillis();
        // Down at y=10, then moves every 20 px to y=410: a 400 px drag, with event times rising
        // alongside. Too short a drag would not start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
        assertTrue("the pull did not start a refresh", swipe.isRefreshing());
        // mListener is a private field of SwipeRefreshLayout. Renaming it in the library breaks
        // this reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Device.idle();
    }

    /**
     * The device's part when a finished activity goes away: it is destroyed, and the main screen
     * under it stops and comes back (onRestart, onStart, onResume).
     */
    static void close(Activity finished, MainActivity main) {
        // The finished screen goes through pause, stop, destroy in that order before main comes
        // back.
        controller(finished).pause().stop().destroy();
        leaveAndReturn(main);
    }

    /** The user leaves this screen and comes back to it: onPause, onStop, then onRestart to onResume. */
    static void leaveAndReturn(Activity activity) {
        controller(activity).pause().stop().restart().resume();
        Device.idle();
    }

    /** The system ends the screen in the background and the user comes back to it, restored. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T activity) {
        T restored = (T) controller(activity).recreate().get();
        Device.idle();
        return restored;
    }

    private static ActivityController<?> controller(Activity activity) {
        // Robolectric keeps each activity's controller in a private shadow field, read here by
        // reflection.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The activity the app asks to start, once it asks (after a network reply, say). */
    static Intent started(Activity from) {
        // Peek leaves the intent in place, so a later startNext still finds it.
        Device.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    /** Waits for an alert with this message. */
    static void assertAlert(String message) {
        try {
            // On timeout, assertEquals fails again with the message actually shown, so the failure
            // names it.
            Device.idleUntil(() -> message.equals(alertMessage()));
        } catch (AssertionError e) {
            assertEquals(message, alertMessage());
        }
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as no alert.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Waits for this snackbar text to show in the activity, then reads it until it goes, as a user
     * would before the next tap: Material keeps a bar queued behind a showing one only weakly, so a
     * garbage collection could drop it.
     */
    static void assertShows(Activity activity, String text) {
        try {
            Device.idleUntil(() -> shows(activity.getWindow().getDecorView(), text));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + text);
        }
        // Waits for the bar to go before the next tap, so a queued bar is not lost.
        Device.idleUntil(() -> !shows(activity.getWindow().getDecorView(), text));
    }

    static boolean shows(View view, String text) {
        // A hidden view hides its whole subtree.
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

    /** The same student's call from another device (an API PUT with the session's token). */
    static void putElsewhere(String path, String body) throws IOException {
        // Uses the token of the app's current session, so the server sees the same student.
        URL url = new URL("https://api.courses.example/api/v1/" + path + "?access-token=" + AppGlobal.getInstance().getToken());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any reply other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }
}
