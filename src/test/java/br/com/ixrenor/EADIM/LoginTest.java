package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInShowsHomeWithCoursesAndTheStudentInTheMenu() {
        MainActivity main = Device.launch();
        LoginActivity login = Device.startNext(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtLogin)).setText("maria@example.com");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("senha123");
        login.findViewById(R.id.btnLogin).performClick();
        Device.idleUntil(login::isFinishing);
        Device.returnResult(login, main);

        RecyclerView recycler = main.getInicioFragment().getView().findViewById(R.id.recycler);
        Device.idleUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 2);
        assertEquals("Maria Silva", ((TextView) main.findViewById(R.id.tvNomeAluno)).getText().toString());
        assertEquals("ID: 7", ((TextView) main.findViewById(R.id.tvCodigoAluno)).getText().toString());
        assertEquals("7", AppGlobal.getInstance().getUserId_2());
        assertTrue(AppGlobal.getInstance().getLogged());
    }
}
