/*
 * Drives the login flow through a Robolectric-run app against StubServer. A successful login lands
 * on MainActivity's home with the student's name and id in the side menu, and each menu row is
 * then opened in turn. Other cases check three things: a wrong password or an empty e-mail keeps
 * the login screen open with its alert, a token whose payload uses URL-safe Base64 still logs in,
 * and credentials stored in SharedPreferences before launch log in without typing. AppGlobal's
 * singleton is read after login to confirm the logged state and user id.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.Financas.FinancasFragment;
import br.com.ixrenor.EADIM.IMCast.IMCastFragment;
import br.com.ixrenor.EADIM.Inicio.InicioFragment;
import br.com.ixrenor.EADIM.Inicio.MediaGeralFragment;
import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.Opcoes.OpcoesFragment;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInShowsHomeWithCoursesAndTheStudentInTheMenu() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        assertEquals("Início", Steps.text(main, R.id.tvTitulo));
        assertEquals("Maria Silva", Steps.text(main, R.id.tvNomeAluno));
        assertEquals("ID: 7", Steps.text(main, R.id.tvCodigoAluno));
        // The id is kept as a String, the same 7 the menu shows as "ID: 7".
        assertEquals("7", AppGlobal.getInstance().getLoggedUserId());
        assertTrue(AppGlobal.getInstance().getLogged());

        // The side menu: its 9 rows open the pages (Início last, after the others), rows 3, 5 and 7
        // are dividers.
        String[] labels = {"Início", "Cursos", "Minhas notas", null, "Finanças", null, "IMCast", null, "Opções"};
        // Titles follow the labels except in row 2, whose "Minhas notas" label opens a page titled
        // "Média geral"; the null entries line up with the divider rows.
        String[] titles = {"Início", "Cursos", "Média geral", null, "Finanças", null, "IMCast", null, "Opções"};
        Class<?>[] pages = {InicioFragment.class, CursoFragment.class, MediaGeralFragment.class, null,
                FinancasFragment.class, null, IMCastFragment.class, null, OpcoesFragment.class};
        // The adapter count of 9 includes the 3 divider rows.
        assertEquals(9, ((RecyclerView) main.findViewById(R.id.rvMenu)).getAdapter().getItemCount());
        // Going from row 8 down means each tap leaves the page opened before it, so a matching
        // title can only come from that tap.
        for (int row = 8; row >= 0; row--) {
            TextView label = Steps.menuRow(main, row).findViewById(R.id.tvMenuOption);
            if (labels[row] == null) {
                // A divider row has no tvMenuOption view, so findViewById returns null and the row
                // is not tapped.
                assertNull("row " + row, label);
                continue;
            }
            assertEquals(labels[row], label.getText().toString());
            Steps.menu(main, row);
            assertEquals(titles[row], Steps.text(main, R.id.tvTitulo));
            assertEquals(pages[row], Steps.shown(main).getClass());
        }
    }

    @Test
    public void wrongPasswordOrEmptyLoginShowTheirMessagesAndStayOnTheLoginScreen() {
        LoginActivity login = Device.startNext(Device.launch(), LoginActivity.class);
        Steps.type(login, R.id.edtLogin, "maria@example.com");
        Steps.type(login, R.id.edtPassword, "errada1");
        login.findViewById(R.id.btnLogin).performClick();
        Steps.assertAlert("Usuário ou senha inválido");

        // The e-mail is cleared while the wrong password stays typed, which shows that the e-mail
        // check gives its own message.
        Steps.type(login, R.id.edtLogin, "");
        login.findViewById(R.id.btnLogin).performClick();
        Steps.assertAlert("E-mail não informado.");
        // After both failures the button is usable again, the screen is not finishing and
        // AppGlobal still reports no login.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(login.isFinishing());
        assertFalse(AppGlobal.getInstance().getLogged());
    }

    @Test
    public void aTokenWhosePayloadHasBase64UrlCharactersLogsIn() throws Exception {
        MainActivity main = Device.launch();
        StubServer.account("ana@example.com").put("name", "Ana Maria João");
        Steps.logIn(main, "ana@example.com", "ana12345");
        // split takes a regular expression, so the dot is escaped. Index 1 is the token's middle
        // segment, and an underscore there is a character found only in the URL-safe Base64
        // alphabet.
        assertTrue(AppGlobal.getInstance().getToken().split("\\.")[1].contains("_"));
        assertEquals("Ana Maria João", Steps.text(main, R.id.tvNomeAluno));
        assertEquals("ID: 9", Steps.text(main, R.id.tvCodigoAluno));
    }

    @Test
    public void savedCredentialsLogInOnRelaunchStraightToHome() {
        // commit writes synchronously, so the saved login, password and auto-login flag are in
        // place before the app is launched.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("login_user", "52998224725").putString("login_pass", "joao2024")
                .putString("login_auto", "true").putString("isFirstLaunch", "N").commit();
        MainActivity main = Device.launch();
        // No credentials are typed here, so reaching home depends on the stored values alone.
        Steps.reachHome(main, Device.startNext(main, LoginActivity.class));
        assertEquals("João Pereira", Steps.text(main, R.id.tvNomeAluno));
        assertEquals("Início", Steps.text(main, R.id.tvTitulo));
    }
}
