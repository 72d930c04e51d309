/*
 * Checks sign-up from the login screen: the link's browser intent, the form's checks field by
 * field, the state picker and a full account creation. signUp() builds SignUpActivity directly
 * from LoginActivity, since the link itself only opens a web page. FIELDS fixes the order of the
 * form's inputs. The value and message arrays in the tests are indexed by it, so all three must
 * stay aligned.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import br.com.ixrenor.EADIM.Base.SpinnerPopup;
import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.Login.SignUpActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Order matters: this is the order in which the form reports an empty field.
     */
    private static final int[] FIELDS = {R.id.edtNome, R.id.edtCPF, R.id.edtCidade, R.id.edtEmail, R.id.edtSenha,
            R.id.edtConfirmaSenha};

    /** SignUpActivity as LoginActivity's other branch starts it (the link itself opens the portal). */
    private static SignUpActivity signUp(LoginActivity login) {
        // setup() takes the activity through create, start and resume, and the idle lets its
        // startup work finish.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                new Intent(login, SignUpActivity.class)).setup().get();
        Device.idle();
        return signUp;
    }

    @Test
    public void theLinkOpensTheSignUpPortalAndTheFormAsksForEachField() {
        LoginActivity login = Device.startNext(Device.launch(), LoginActivity.class);
        login.findViewById(R.id.llSignUp).performClick();
        Intent portal = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals(Uri.parse("https://www.signup-portal.example"), portal.getData());

        SignUpActivity signUp = signUp(login);
        String[] values = {"Carla Mendes", "12345678909", "Salvador", "carla@example.com", "curta", "curta12"};
        String[] messages = {"Informe o nome.", "Informe o CPF.", "Informe a cidade.", "Informe o e-mail.",
                "Informe a senha.", "Informe a senha com no mínimo 6 caracteres."};
        // Each press shows the message for the first field still wrong, and then the loop fills
        // that field. At the sixth press "curta" has only 5 characters, which gives the
        // minimum-length message, and "curta12" goes into the confirmation.
        for (int i = 0; i < messages.length; i++) {
            signUp.findViewById(R.id.btnCadastrar).performClick();
            Steps.assertShows(signUp, messages[i]);
            Steps.type(signUp, FIELDS[i], values[i]);
        }
        // The password now has a valid 8 characters while the confirmation is still "curta12", so
        // only the mismatch is left to report.
        Steps.type(signUp, R.id.edtSenha, "carla123");
        signUp.findViewById(R.id.btnCadastrar).performClick();
        Steps.assertShows(signUp, "Confirmação de senha incorreta.");
    }

    @Test
    public void theStatePickerFiltersAndLeavesAListHandedToItLaterAlone() {
        SignUpActivity signUp = signUp(Device.startNext(Device.launch(), LoginActivity.class));
        SpinnerPopup spinner = signUp.findViewById(R.id.spinnerUF);
        spinner.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtFilter)).setText("bah");
        RecyclerView options = popup.findViewById(R.id.recycler);
        assertEquals(1, options.getAdapter().getItemCount());
        popup.dismiss();
        Device.idle();

        List<ContentValues> states = new ArrayList<>();
        for (String uf : new String[] {"BA", "SE"}) {
            ContentValues state = new ContentValues();
            state.put("dataValue", uf);
            state.put("displayValue", uf);
            states.add(state);
        }
        // The caller's two-item list is handed to the picker. After the picker opens and closes,
        // the list must still have both items with SE second, so opening the picker must not
        // filter, sort or shrink the list it was given.
        spinner.setData(0, states);
        spinner.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        Device.idle();
        assertEquals(2, states.size());
        assertEquals("SE", states.get(1).getAsString("dataValue"));
    }

    @Test
    public void signUpCreatesAnAccountThatLogsInWithItsCpf() {
        MainActivity main = Device.launch();
        LoginActivity login = Device.startNext(main, LoginActivity.class);
        SignUpActivity signUp = signUp(login);
        String[] values = {"Carla Mendes", "11144477735", "Salvador", "carla@example.com", "carla123", "carla123"};
        for (int i = 0; i < FIELDS.length; i++) {
            Steps.type(signUp, FIELDS[i], values[i]);
        }
        signUp.findViewById(R.id.btnCadastrar).performClick();
        // The first CPF belongs to an existing account in the stub. The server's refusal shows as
        // a snackbar and the form stays open.
        Steps.assertShows(signUp, "Já existe um cadastro com este CPF.");

        Steps.type(signUp, R.id.edtCPF, "12345678909");
        signUp.findViewById(R.id.btnCadastrar).performClick();
        Device.idleUntil(signUp::isFinishing);
        // The form ends with result code 99. The test hands that result to LoginActivity under
        // request code 99, as the device would after the screen closed.
        assertEquals(99, shadowOf(signUp).getResultCode());
        shadowOf(login).callOnActivityResult(99, 99, shadowOf(signUp).getResultIntent());
        Steps.assertAlert("Seu cadastro está pronto!");
        // The alert confirms the account, and the login field is filled with the new CPF. The test
        // types nothing before pressing login, so the returned result must supply what the login
        // needs to reach Início.
        assertEquals("12345678909", Steps.text(login, R.id.edtLogin));
        login.findViewById(R.id.btnLogin).performClick();
        Steps.reachHome(main, login);
        assertEquals("Carla Mendes", Steps.text(main, R.id.tvNomeAluno));
    }
}
