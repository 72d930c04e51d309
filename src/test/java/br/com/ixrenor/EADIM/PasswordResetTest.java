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
        AccountSteps.type(login, R.id.edtLogin, user);
        login.findViewById(R.id.btnEsqueceu).performClick();
        Device.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Device.startNext(login, PasswordResetActivity.class);
    }

    @Test
    public void codeFromTheMailSetsTheNewPasswordThatThenLogsIn() throws JSONException {
        MainActivity main = Device.launch();
        LoginActivity login = Device.startNext(main, LoginActivity.class);
        PasswordResetActivity reset = forgot(login, "maria@example.com");
        assertEquals("Código", AccountSteps.text(reset, R.id.tvCampo));
        assertEquals(View.GONE, reset.findViewById(R.id.llCPF).getVisibility());

        AccountSteps.type(reset, R.id.edtNovaSenha, "nova1");
        reset.findViewById(R.id.btnAlterar).performClick();
        AccountSteps.assertShows(reset, "A senha deve ter no mínimo 6 caracteres!");
        AccountSteps.type(reset, R.id.edtNovaSenha, "novaSenha1");
        AccountSteps.type(reset, R.id.edtCampo, "abc");
        reset.findViewById(R.id.btnAlterar).performClick();
        AccountSteps.assertShows(reset, "Código inválido");

        AccountSteps.type(reset, R.id.edtCampo, StubServer.lastCode("maria@example.com"));
        AccountSteps.submit(reset, R.id.btnAlterar, login);
        AccountSteps.assertAlert("Senha atualizada com sucesso!");
        assertEquals("novaSenha1", StubServer.account("maria@example.com").getString("password"));
        assertEquals("novaSenha1", AccountSteps.text(login, R.id.edtPassword));
        login.findViewById(R.id.btnLogin).performClick();
        AccountSteps.reachHome(main, login);
    }

    @Test
    public void cpfAndFullNameSetTheNewPasswordAndUnknownLoginsAreRefused() throws JSONException {
        LoginActivity login = Device.startNext(Device.launch(), LoginActivity.class);
        login.findViewById(R.id.btnEsqueceu).performClick();
        AccountSteps.assertAlert("Informe seu CPF!");
        AccountSteps.type(login, R.id.edtLogin, "ninguem@example.com");
        login.findViewById(R.id.btnEsqueceu).performClick();
        AccountSteps.assertAlert("Usuário não encontrado");

        PasswordResetActivity reset = forgot(login, "52998224725");
        assertEquals("Nome completo", AccountSteps.text(reset, R.id.tvCampo));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llCPF).getVisibility());
        AccountSteps.type(reset, R.id.edtNovaSenha, "joao2025");
        AccountSteps.type(reset, R.id.edtCampo, "João Pereira");
        AccountSteps.type(reset, R.id.edtCPF, "52998224725");
        reset.findViewById(R.id.btnAlterar).performClick();
        AccountSteps.assertShows(reset, "CPF ou nome completo não conferem");

        AccountSteps.type(reset, R.id.edtCampo, "João Carlos Pereira");
        AccountSteps.submit(reset, R.id.btnAlterar, login);
        assertEquals("joao2025", AccountSteps.text(login, R.id.edtPassword));
        assertEquals("joao2025", StubServer.account("52998224725").getString("password"));
    }
}
