package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Login.LoginActivity;

/** What a user does on the learning screens, shared by their tests. */
final class AppSteps {

    private AppSteps() {
    }

    static MainActivity logIn(String login, String password) {
        return logIn(Device.launch(), login, password);
    }

    /** Logs in on the app's login screen and waits for the home list. */
    static MainActivity logIn(MainActivity main, String login, String password) {
        LoginActivity screen = Device.startNext(main, LoginActivity.class);
        ((EditText) screen.findViewById(R.id.edtLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, main);
        Device.idleUntil(() -> home(main).getAdapter() != null && home(main).getAdapter().getItemCount() > 2);
        return main;
    }

    static RecyclerView home(MainActivity main) {
        return main.getInicioFragment().getView().findViewById(R.id.recycler);
    }

    /** The view of the page or pushed screen shown now. */
    static View screen(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.flContainer);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no screen shown");
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitulo)).getText().toString();
    }

    /** Taps an entry of the side menu. */
    static void menu(MainActivity main, int row) {
        row(main.<RecyclerView>findViewById(R.id.rvMenu), row).performClick();
        Device.idle();
    }

    /** The list of the screen shown now, once it has rows. */
    static ListView list(MainActivity main) {
        Device.idleUntil(() -> screen(main).findViewById(R.id.listView) instanceof ListView
                && ((ListView) screen(main).findViewById(R.id.listView)).getCount() > 1);
        return screen(main).findViewById(R.id.listView);
    }

    /** The row shown at a position of a RecyclerView, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Device.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row shown at a position of a ListView, scrolled into view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        Device.idleUntil(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(View row, int id) {
        row.findViewById(id).performClick();
        Device.idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /** The drawable resource an ImageView shows. */
    static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int topBarColor(MainActivity main) {
        return ((ColorDrawable) main.getRlTopo().getBackground()).getColor();
    }

    /**
     * Pulls the list down in a SwipeRefreshLayout as a finger does. The spinner's view animation,
     * whose end calls the refresh listener, does not run on this host, so its end is played here.
     */
    static void pullDown(View view) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
        assertTrue("the pull did not start a refresh", swipe.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Device.idle();
    }

    /** Starts the activity the app asked for and keeps its controller, to close it later. */
    static <T extends Activity> ActivityController<T> launchNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Device.idle();
        return controller;
    }

    /** The same student's call from another device (an API PUT with the session's token). */
    static void putElsewhere(String path, String body) throws IOException {
        URL url = new URL("https://api.courses.example/api/v1/" + path + "?access-token=" + AppGlobal.getInstance().getToken());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
