/*
 * Tests the password reset reached through the login screen's "Esqueceu" button. The login typed
 * there picks the form: an e-mail login opens PasswordResetActivity asking for a code with the CPF
 * row hidden, while a CPF login asks for the full name and shows the CPF row. forgot types the
 * login, taps the button and returns the reset screen. On success Steps.submit returns to the
 * login screen, which then holds the new password, and the stub account stores it.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.Login.PasswordResetActivity;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /** Types the login and taps "Esqueceu"; returns the reset screen the app opens. */
    private static PasswordResetActivity forgot(LoginActivity login, String user) {
        Steps.type(login, R.id.edtLogin, user);
        login.findViewById(R.id.btnEsqueceu).performClick();
        // peek leaves the started intent queued, so startNext can still take it once it appears.
        Device.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Device.startNext(login, PasswordResetActivity.class);
    }

    @Test
    public void codeFromTheMailSetsTheNewPasswordThatThenLogsIn() throws JSONException {
        MainActivity main = Device.launch();
        LoginActivity login = Device.startNext(main, LoginActivity.class);
        PasswordResetActivity reset = forgot(login, "maria@example.com");
        assertEquals("Código", Steps.text(reset, R.id.tvCampo));
        assertEquals(View.GONE, reset.findViewById(R.id.llCPF).getVisibility());

        // "nova1" has five characters, one short of the six-character minimum, so the message
        // shows on the reset screen itself.
        Steps.type(reset, R.id.edtNovaSenha, "nova1");
        reset.findViewById(R.id.btnAlterar).performClick();
        Steps.assertShows(reset, "A senha deve ter no mínimo 6 caracteres!");
        Steps.type(reset, R.id.edtNovaSenha, "novaSenha1");
        // With a valid password the code is checked next, and "abc" is refused.
        Steps.type(reset, R.id.edtCampo, "abc");
        reset.findViewById(R.id.btnAlterar).performClick();
        Steps.assertShows(reset, "Código inválido");

        // StubServer.lastCode supplies the code the stub issued for this account.
        Steps.type(reset, R.id.edtCampo, StubServer.lastCode("maria@example.com"));
        Steps.submit(reset, R.id.btnAlterar, login);
        Steps.assertAlert("Senha atualizada com sucesso!");
        assertEquals("novaSenha1", StubServer.account("maria@example.com").getString("password"));
        // The login screen receives the new password, so the tap below logs in without typing it.
        assertEquals("novaSenha1", Steps.text(login, R.id.edtPassword));
        login.findViewById(R.id.btnLogin).performClick();
        Steps.reachHome(main, login);
    }

    @Test
    public void cpfAndFullNameSetTheNewPasswordAndUnknownLoginsAreRefused() throws JSONException {
        LoginActivity login = Device.startNext(Device.launch(), LoginActivity.class);
        // With the login field empty the app asks for a CPF before any lookup.
        login.findViewById(R.id.btnEsqueceu).performClick();
        Steps.assertAlert("Informe seu CPF!");
        Steps.type(login, R.id.edtLogin, "ninguem@example.com");
        login.findViewById(R.id.btnEsqueceu).performClick();
        // An unknown login is refused and no reset screen opens.
        Steps.assertAlert("Usuário não encontrado");

        PasswordResetActivity reset = forgot(login, "52998224725");
        assertEquals("Nome completo", Steps.text(reset, R.id.tvCampo));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llCPF).getVisibility());
        Steps.type(reset, R.id.edtNovaSenha, "joao2025");
        // A name that differs from the account's full name is refused even with the right CPF.
        Steps.type(reset, R.id.edtCampo, "João Pereira");
        Steps.type(reset, R.id.edtCPF, "52998224725");
        reset.findViewById(R.id.btnAlterar).performClick();
        Steps.assertShows(reset, "CPF ou nome completo não conferem");

        // Only the name changes; the password and CPF typed above are kept.
        Steps.type(reset, R.id.edtCampo, "João Carlos Pereira");
        Steps.submit(reset, R.id.btnAlterar, login);
        assertEquals("joao2025", Steps.text(login, R.id.edtPassword));
        // Both the login screen and the stub account now hold the new password.
        assertEquals("joao2025", StubServer.account("52998224725").getString("password"));
    }
}
