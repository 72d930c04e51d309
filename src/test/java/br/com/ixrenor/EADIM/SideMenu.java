package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Login.LoginActivity;

import java.lang.reflect.Field;

/** A user's steps for the page tests: log in, pick a side-menu row, pull a list down. */
final class SideMenu {

    private SideMenu() {
    }

    /** Launches the app and logs in on its login screen; returns once the menu is unlocked. */
    static MainActivity logIn(String login, String password) {
        MainActivity main = Device.launch();
        LoginActivity screen = Device.startNext(main, LoginActivity.class);
        ((EditText) screen.findViewById(R.id.edtLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, main);
        Device.idleUntil(() -> main.findViewById(R.id.ivMenu).isEnabled() && AppGlobal.getInstance().getIdUserERP() != 0);
        return main;
    }

    /** Opens the side menu and taps its row (EADIM build: 4 Finanças, 6 IMCast, 8 Opções). */
    static void open(MainActivity main, int row) {
        main.findViewById(R.id.ivMenu).performClick();
        Device.idle();
        RecyclerView menu = main.findViewById(R.id.rvMenu);
        menu.scrollToPosition(row);
        Device.idle();
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        Device.idle();
    }

    /** The view of the shown fragment of this type (pages share view ids such as listView). */
    static View page(MainActivity main, Class<?> type) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /**
     * Drags a finger down over the pull-to-refresh layout and lets go. Robolectric draws no frames,
     * so the spinner's animation never ends: its listener is then called as that end would.
     */
    static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
        assertTrue("the pull did not start a refresh", swipe.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Device.idle();
    }
}
