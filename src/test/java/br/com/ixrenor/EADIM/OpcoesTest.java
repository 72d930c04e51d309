/*
 * Covers the Opções page and the screens it opens: the Mural and Notificações lists with
 * pull-to-refresh and close, their empty and error states, the Pesquisa rating form, and the
 * invite page. That page hands a shared text to e-mail, SMS, a messaging app and the system share
 * sheet. openOpcoes reaches the page through menu row 8, and openList taps a row and waits for the
 * opened list's load indicator to fade. rows flattens a list into text, and chosen unwraps the
 * chooser intents the invite page starts. StubServer holds the lists and stores the submitted
 * rating, and the tests edit it between steps to drive refreshes and failures.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPackageManager;

import br.com.ixrenor.EADIM.Opcoes.ConvidarFragment;
import br.com.ixrenor.EADIM.Opcoes.NotificacoesActivity;
import br.com.ixrenor.EADIM.Opcoes.OpcoesFragment;
import br.com.ixrenor.EADIM.Opcoes.PesquisaActivity;
import br.com.ixrenor.EADIM.Opcoes.RecadosActivity;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpcoesTest {

    /**
     * Row 8 is the last menu row; the title check confirms the tap landed before the fragment's
     * view is returned.
     */
    private static View openOpcoes(MainActivity main) {
        Steps.menu(main, 8);
        assertEquals("Opções", Steps.title(main));
        return Steps.shown(main, OpcoesFragment.class).getView();
    }

    /** Taps the row and returns the list screen it opened once its reply is in. */
    private static <T extends Activity> T openList(MainActivity main, View opcoes, int row, Class<T> type) {
        opcoes.findViewById(row).performClick();
        T screen = Device.startNext(main, type);
        View spinner = screen.findViewById(R.id.activityIndicator);
        // The wait ends only once the indicator's alpha is exactly 0, when the list's reply has
        // been handled.
        Device.idleUntil(() -> spinner.getAlpha() == 0);
        return screen;
    }

    /**
     * Builds one line per child view laid out in the list, with each field followed by a bar. For
     * two rows with date D, name N and message M it gives "D|N|M|\nD|N|M|\n", so a whole list can
     * be compared with one string.
     */
    private static String rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tvDataHora, R.id.tvNome, R.id.tvMensagem}) {
                // A row missing any of the three views would make this line throw.
                sb.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append('|');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    public void opcoesShowsTheStudentMuralAndNotificacoes() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        View opcoes = openOpcoes(main);
        assertEquals("Maria Silva", Steps.text(opcoes, R.id.tvAluno));
        // the WhatsApp contact is for the CONECTARBAHIA build only
        assertEquals(View.GONE, opcoes.findViewById(R.id.tvWhatsApp).getVisibility());

        RecadosActivity mural = openList(main, opcoes, R.id.tvMural, RecadosActivity.class);
        assertEquals("05/03/2024 14:20|Prof. Carlos Lima|Maria, parabéns pela nota no módulo 1! Continue assim.|\n"
                + "12/03/2024 09:05|Profa. Beatriz Souza|Lembrete: a aula de laços de repetição já está liberada.|\n", rows(mural));
        // With rows present the empty label stays hidden; the delta of 0 makes the alpha match
        // exact.
        assertEquals(0, mural.findViewById(R.id.tvVazio).getAlpha(), 0);
        // Dropping the first scrap on the stub and pulling to refresh must shrink the list to one
        // row, which shows that the refresh reloads from the server.
        StubServer.account("maria@example.com").getJSONArray("scraps").remove(0);
        Steps.pull(mural.findViewById(R.id.swipeContainer));
        Device.idleUntil(() -> ((ListView) mural.findViewById(R.id.listView)).getChildCount() == 1);
        mural.findViewById(R.id.ivFechar).performClick();
        // ivFechar finishes the screen rather than navigating back through the menu.
        assertTrue(mural.isFinishing());

        NotificacoesActivity avisos = openList(main, opcoes, R.id.tvNotificacoes, NotificacoesActivity.class);
        assertEquals("01/03/2024 08:00|Bem-vinda!|Seu acesso ao curso Fundamentos de Programação foi liberado.|\n"
                + "11/03/2024 10:00|Mensalidade em aberto|A mensalidade de março venceu em 10/03/2024.|\n", rows(avisos));
        // The same removal and refresh check runs on the notifications list.
        StubServer.account("maria@example.com").getJSONArray("notifications").remove(0);
        Steps.pull(avisos.findViewById(R.id.swipeContainer));
        Device.idleUntil(() -> ((ListView) avisos.findViewById(R.id.listView)).getChildCount() == 1);
        avisos.findViewById(R.id.ivFechar).performClick();
        assertTrue(avisos.isFinishing());
    }

    @Test
    public void emptyListsShowTheirLabelAndFailuresTheServerMessage() throws Exception {
        MainActivity main = Steps.logIn("ana@example.com", "ana12345");
        View opcoes = openOpcoes(main);
        // This account has no scraps or notifications, so each list shows its empty label fully
        // opaque.
        assertEquals(1, openList(main, opcoes, R.id.tvMural, RecadosActivity.class).findViewById(R.id.tvVazio).getAlpha(), 0);
        assertEquals(1, openList(main, opcoes, R.id.tvNotificacoes, NotificacoesActivity.class).findViewById(R.id.tvVazio).getAlpha(), 0);

        // Changing the account's erp_user_id makes the stub answer with an error. The list then
        // keeps its empty label hidden and shows the server's message in an alert.
        StubServer.account("ana@example.com").put("erp_user_id", 999);
        assertEquals(0, openList(main, opcoes, R.id.tvMural, RecadosActivity.class).findViewById(R.id.tvVazio).getAlpha(), 0);
        Steps.assertAlert("Aluno não encontrado no ERP.");
        // Each openList call opens a fresh screen, so the notifications list makes its own request
        // and shows its own alert.
        openList(main, opcoes, R.id.tvNotificacoes, NotificacoesActivity.class);
        Steps.assertAlert("Aluno não encontrado no ERP.");
    }

    @Test
    public void pesquisaSendsTheRateOfTheLoggedUser() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        openOpcoes(main).findViewById(R.id.tvPesquisa).performClick();
        // getNextStartedActivity removes the intent from the queue, so the startNext below takes
        // the one started by the top-bar icon instead.
        assertEquals(PesquisaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ivPesquisa).performClick();
        PesquisaActivity pesquisa = Device.startNext(main, PesquisaActivity.class);
        View enviar = pesquisa.findViewById(R.id.btnEnviar);

        // The form checks the option first and then the comment, one alert per tap.
        enviar.performClick();
        Steps.assertAlert("Selecione uma opção");
        // The option views are found by tag; tapping the one tagged 4 shows ivOpcao4 as selected.
        pesquisa.getWindow().getDecorView().findViewWithTag("4").performClick();
        assertEquals(View.VISIBLE, pesquisa.findViewById(R.id.ivOpcao4).getVisibility());
        enviar.performClick();
        Steps.assertAlert("Digite um comentário");

        // The comment holds a quote, a backslash and a newline, all characters JSON must escape;
        // the stored text matching it shows they arrive intact.
        String comment = "Gostei do \"curso\"\\ muito\nobrigada";
        ((EditText) pesquisa.findViewById(R.id.etMensagem)).setText(comment);
        enviar.performClick();
        // The send button shows again once the request has been answered.
        Device.idleUntil(() -> enviar.getVisibility() == View.VISIBLE);
        Steps.assertAlert("Agradecemos muito por compartilhar conosco a sua experiência.");
        JSONObject rate = StubServer.state().getJSONArray("rates").getJSONObject(0);
        // The rating is stored under id 7, the logged user's id, with the chosen grade 4.
        assertEquals(7, rate.getInt("id_user"));
        assertEquals(4, rate.getInt("grade"));
        assertEquals(comment, rate.getString("text"));
        // Tapping the dialog's negative button and idling closes the survey screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(pesquisa.isFinishing());
    }

    @Test
    public void convidarHandsTheInviteToMailSmsWhatsAppAndShare() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        openOpcoes(main).findViewById(R.id.tvConvidar).performClick();
        // Idling lets the fragment swap finish before the title and the invite page are read.
        Device.idle();
        assertEquals("Convidar", Steps.title(main));
        View convidar = Steps.shown(main, ConvidarFragment.class).getView();
        assertEquals("Maria Silva", Steps.text(convidar, R.id.tvAluno));
        // The invite text is built from the app_name string, so the check holds for any build's
        // name.
        String invite = "Venha você tambem utilizar o Aplicativo " + main.getString(R.string.app_name) + ".\nBaixe aqui "
                + "https://play.google.com/store/apps/details?id=br.com.ixrenor.EADIM";

        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        convidar.findViewById(R.id.tvEmail).performClick();
        // With no handler for message/rfc822 the app shows a toast instead of a chooser.
        assertEquals("Nenhum cliente de email instalado.", ShadowToast.getTextOfLatestToast());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // Registering a resolver for ACTION_SEND with the mail type makes the second tap open a
        // chooser.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        convidar.findViewById(R.id.tvEmail).performClick();
        Intent sent = chosen(main, "message/rfc822");
        assertEquals("Aplicativo " + main.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(invite, sent.getStringExtra(Intent.EXTRA_TEXT));

        convidar.findViewById(R.id.tvMessage).performClick();
        // The SMS route starts an ACTION_VIEW on the sms: scheme directly, with the text in
        // sms_body and no chooser.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertEquals(invite, sms.getStringExtra("sms_body"));

        convidar.findViewById(R.id.tvWhatsApp).performClick();
        assertEquals("WhatsApp não instalado", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsAppPackage = new PackageInfo();
        whatsAppPackage.packageName = "com.whatsapp";
        // Installing the package makes the same tap open a chooser whose intent is pinned to it.
        pm.installPackage(whatsAppPackage);
        convidar.findViewById(R.id.tvWhatsApp).performClick();
        Intent whatsApp = chosen(main, "text/plain");
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(invite, whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        convidar.findViewById(R.id.tvMais).performClick();
        Intent share = chosen(main, "text/plain");
        // The generic share intent has no package, so any app can take it.
        assertEquals(null, share.getPackage());
        assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The ACTION_SEND intent of the chooser the app started last. */
    private static Intent chosen(Activity activity, String type) {
        // The chooser intent is removed from the queue here, so each call checks the next start in
        // order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent is read from EXTRA_INTENT and must be an ACTION_SEND of the given
        // MIME type.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(type, sent.getType());
        return sent;
    }
}
