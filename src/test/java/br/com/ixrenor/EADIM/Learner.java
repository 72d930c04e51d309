package br.com.ixrenor.EADIM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.Curso.ModuloFragment;
import br.com.ixrenor.EADIM.Login.LoginActivity;

/** A student's steps for the learning tests: logging in through the app and tapping its lists. */
final class Learner {

    private Learner() {
    }

    /** Launches the app, logs in on its login screen and waits for the side menu to unlock. */
    static MainActivity logIn(String login, String password) {
        MainActivity main = Device.launch();
        LoginActivity screen = Device.startNext(main, LoginActivity.class);
        ((EditText) screen.findViewById(R.id.edtLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        Device.idleUntil(screen::isFinishing);
        Device.returnResult(screen, main);
        Device.idleUntil(() -> main.findViewById(R.id.ivMenu).isEnabled());
        return main;
    }

    /** Opens the side menu and taps its row (1 = Cursos). */
    static void menu(MainActivity main, int row) {
        main.findViewById(R.id.ivMenu).performClick();
        Device.idle();
        RecyclerView menu = main.findViewById(R.id.rvMenu);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        Device.idle();
    }

    /** Cursos → the course card in the row → Módulos: the course card first, then its modules. */
    static ListView modules(MainActivity main, int courseRow) {
        menu(main, 1);
        ListView courses = shown(main, CursoFragment.class).getView().findViewById(R.id.listView);
        row(courses, courseRow).findViewById(R.id.rlFundo).performClick();
        ListView modules = shown(main, ModuloFragment.class).getView().findViewById(R.id.listView);
        Device.idleUntil(() -> modules.getAdapter() != null && modules.getCount() > 1);
        return modules;
    }

    /**
     * The device's part when a finished activity goes away: it is destroyed, and the main screen
     * under it stops and comes back (onRestart, onStart, onResume).
     */
    static void close(Activity finished, MainActivity main) {
        controller(finished).pause().stop().destroy();
        controller(main).pause().stop().restart().resume();
        Device.idle();
    }

    private static ActivityController<?> controller(Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The activity the app asks to start, once it asks (after a network reply, say). */
    static Intent started(Activity from) {
        Device.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    /** The message of the alert the app shows, once it is there. */
    static String alert() {
        Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The text of the snackbar the app shows, once it is there. */
    static String snackbar(Activity activity) {
        int id = com.google.android.material.R.id.snackbar_text;
        Device.idleUntil(() -> activity.findViewById(id) != null);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown screen of this type, once it is there. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment[] found = new Fragment[1];
        Device.idleUntil(() -> {
            for (Fragment f : main.getFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isAdded() && !f.isHidden() && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Scrolls the list to the row, as a finger would, and returns the row's view. */
    static View row(ListView list, int position) {
        Device.idleUntil(() -> list.getCount() > position);
        list.setSelection(position);
        Device.idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row's view in a RecyclerView, once it is bound. */
    static View row(RecyclerView list, int position) {
        Device.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        Device.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
