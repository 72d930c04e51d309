/*
 * Checks the Configurações screen reached from the menu header of a logged-in MainActivity:
 * renaming, changing the password and logging out, plus the Sair entry of the options menu.
 * settings() opens the screen and returns its list, and the tests tap rows 0, 1 and 3 by position,
 * so reordering the rows breaks them. loggedOut() holds the checks a logout must pass on both
 * paths. It returns the login screen so another account can log in on the same MainActivity.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.ConfiguracoesFragment;
import br.com.ixrenor.EADIM.Base.NameResetActivity;
import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.Login.PasswordResetActivity;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the menu header, which opens Configurações, and returns its list. */
    private static RecyclerView settings(MainActivity main) {
        // Tapping the header pushes the screen. The asserts confirm both the top-bar title and the
        // visible fragment before the list is used.
        main.findViewById(R.id.llMenuHeader).performClick();
        Device.idle();
        assertEquals("Configurações", Steps.text(main, R.id.tvTitulo));
        assertTrue(Steps.shown(main) instanceof ConfiguracoesFragment);
        return Steps.shown(main).getView().findViewById(R.id.recycler);
    }

    private static SharedPreferences prefs(MainActivity main) {
        return main.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** The login screen the logout opened, with the session gone and auto-login off. */
    private static LoginActivity loggedOut(MainActivity main) {
        // The logout must have asked MainActivity to start the login screen; this picks up that
        // request and builds the activity.
        LoginActivity login = Device.startNext(main, LoginActivity.class);
        assertFalse(AppGlobal.getInstance().getLogged());
        assertNull(AppGlobal.getInstance().getUserJson());
        // Início must be detached from any activity and the menu name cleared, not just hidden.
        assertNull(main.getInicioFragment().getActivity());
        assertEquals("", Steps.text(main, R.id.tvNomeAluno));
        // Auto-login is stored as the string "false", not as a boolean. The login field keeps the
        // last user's login ready for the next attempt.
        assertEquals("false", prefs(main).getString("login_auto", null));
        assertEquals("maria@example.com", Steps.text(login, R.id.edtLogin));
        // After the queue runs, the login screen must still be up, so nothing may close it
        // straight after opening.
        Device.idle();
        assertFalse(login.isFinishing());
        return login;
    }

    @Test
    public void renameStoresTheNewNameAndTheMenuShowsIt() throws JSONException {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.row(settings(main), 0).performClick();
        NameResetActivity rename = Device.startNext(main, NameResetActivity.class);
        assertEquals("Maria Silva", Steps.text(rename, R.id.edtNome));

        // An empty name must be refused with the snackbar before any call is made. assertShows
        // also waits for the snackbar to go, so it cannot hide the next message.
        Steps.type(rename, R.id.edtNome, "");
        rename.findViewById(R.id.btnAlterar).performClick();
        Steps.assertShows(rename, "Informe o nome!");
        Steps.type(rename, R.id.edtNome, "Maria Souza");
        Steps.submit(rename, R.id.btnAlterar, main);
        // The menu name changes only after the server replies and the result is handed back, so
        // the test waits for it.
        Device.idleUntil(() -> Steps.text(main, R.id.tvNomeAluno).equals("Maria Souza"));
        assertEquals("Maria Souza", StubServer.account("maria@example.com").getString("name"));
    }

    @Test
    public void changePasswordKeepsTheNewOneForAutoLogin() throws JSONException {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.row(settings(main), 1).performClick();
        // The password screen is started after a network reply, so the test waits for the start
        // request before building it.
        Steps.started(main);
        PasswordResetActivity reset = Device.startNext(main, PasswordResetActivity.class);
        Steps.type(reset, R.id.edtNovaSenha, "outra456");
        // The form needs the code the stub server issued for this account.
        Steps.type(reset, R.id.edtCampo, StubServer.lastCode("maria@example.com"));
        Steps.submit(reset, R.id.btnAlterar, main);
        // Both the saved auto-login password and the server account must now hold the new
        // password.
        assertEquals("outra456", prefs(main).getString("login_pass", null));
        assertEquals("outra456", StubServer.account("maria@example.com").getString("password"));
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginScreen() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.row(settings(main), 3).performClick();
        loggedOut(main);
    }

    @Test
    public void optionsSairLogsOutTooAndAnotherAccountCanLogIn() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.menu(main, AppGlobal.MENU_OPCOES);
        main.findViewById(R.id.tvSair).performClick();
        Device.idle();
        // The second login runs on the same MainActivity. It shows that the previous session
        // leaves nothing behind that stops a different account from reaching Início.
        Steps.logIn(main, loggedOut(main), "ana@example.com", "ana12345");
        assertEquals("Ana Costa", Steps.text(main, R.id.tvNomeAluno));
        assertEquals("Início", Steps.text(main, R.id.tvTitulo));
    }
}
