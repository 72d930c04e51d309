/*
 * Checks the Finanças page, reached through menu entry 4. The tests cover bills grouped under
 * payment dates with per-date totals, the boleto screen's print, copy and share actions, and the
 * empty state followed by a refresh that shows a bill added on the server. openFinancas waits
 * until the list has the expected row count and has faded fully in. The local text and shown
 * helpers turn hidden views into "-", so a whole row compares as one array.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.print.PrintAttributes;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import br.com.ixrenor.EADIM.Curso.MaterialApoioActivity;
import br.com.ixrenor.EADIM.Financas.FinancasFragment;
import stub.server.StubServer;

/**
 * The tall h2000dp screen lets all five bill rows be laid out at once, since a ListView only
 * creates children for rows on screen and the tests read them with getChildAt. PrintSpy shadows
 * printing and records the job name and attributes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = PrintSpy.class)
public class FinancasTest {

    private static ListView openFinancas(MainActivity main, int rows) {
        Steps.menu(main, 4);
        assertEquals("Finanças", Steps.title(main));
        ListView list = Steps.shown(main, FinancasFragment.class).getView().findViewById(R.id.listView);
        // An alpha of 1 means the list's fade-in has finished, so rows are not read mid-animation.
        Device.idleUntil(() -> list.getChildCount() == rows && list.getAlpha() == 1);
        return list;
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "-";
    }

    /** The text, or "-" where the box holding it is hidden. */
    private static String shown(View row, int box, int id) {
        return row.findViewById(box).getVisibility() == View.VISIBLE ? text(row, id) : "-";
    }

    @Test
    public void billsAreGroupedByPaymentDateWithTotals() {
        ListView list = openFinancas(Steps.logIn("maria@example.com", "senha123"), 5);
        // Open bills come first and paid ones follow under their payment date. Material didático
        // shares the 09/02/2024 group, so it hides its own date and carries the group total:
        // 150.00 + 45.90 = 195.90.
        String[][] expected = {
            {"Mensalidade 03/2024", "Em aberto 10/03/2024", "R$ 150.00", "-"},
            {"Mensalidade 12/2030", "Em aberto 10/12/2030", "R$ 150.00", "-"},
            {"Mensalidade 02/2024", "Data de pagamento 09/02/2024", "R$ 150.00", "-"},
            {"Material didático", "-", "R$ 45.90", "R$ 195.90"},
            {"Mensalidade 01/2024", "Data de pagamento 08/01/2024", "R$ 150.00", "-"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getChildAt(i);
            assertArrayEquals(expected[i], new String[] {text(row, R.id.tvTitulo), shown(row, R.id.llData, R.id.tvData),
                text(row, R.id.tvInvestimentoValor), shown(row, R.id.rlTotal, R.id.tvTotalValor)});
        }
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btnBoleto).getVisibility());
        // Only the first open bill offers btnBoleto; the second keeps it gone.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btnBoleto).getVisibility());
        // an open bill is a card of its own: all four corners rounded
        float[] corners = ((GradientDrawable) list.getChildAt(1).findViewById(R.id.rlFundo).getBackground()).getCornerRadii();
        // getCornerRadii holds an x and a y radius for each of the four corners, hence eight
        // values.
        assertArrayEquals(new float[] {10, 10, 10, 10, 10, 10, 10, 10}, corners, 0);
    }

    @Test
    public void boletoOpensItsPageToPrintCopyAndShare() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        openFinancas(main, 5).getChildAt(0).findViewById(R.id.btnBoleto).performClick();
        MaterialApoioActivity boleto = Device.startNext(main, MaterialApoioActivity.class);
        WebView web = boleto.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://files.courses.example/boletos/704", shadowOf(web).getLastLoadedUrl());
        String line = "23790.12345 60000.000704 70000.000000 4 96760000015000"; // bill 704 in the seed

        shadowOf(boleto).clickMenuItem(R.id.menu_print);
        assertEquals("Boleto", PrintSpy.name);
        // Print must send a job named "Boleto" on A4 paper.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintSpy.attributes.getMediaSize());

        shadowOf(boleto).clickMenuItem(R.id.menu_copy);
        ClipboardManager clipboard = boleto.getSystemService(ClipboardManager.class);
        assertEquals(line, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the typeable line on the clipboard and confirms with an alert.
        Steps.assertAlert("Linha digitável copiada para a área de transferência!");

        shadowOf(boleto).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(boleto).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share goes through a chooser that wraps an ACTION_SEND intent whose text is the prefix
        // followed by the same line.
        assertEquals("Segue link do boleto: " + line, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noBillsShowTheMessageAndARefreshShowsANewBill() throws Exception {
        MainActivity main = Steps.logIn("ana@example.com", "ana12345");
        ListView list = openFinancas(main, 1);
        // With no bills, the list holds a single TextView with the message instead of bill rows.
        assertEquals("Nenhuma cobrança encontrada.", ((TextView) list.getChildAt(0)).getText().toString());

        StubServer.account("ana@example.com").getJSONArray("bills").put(new JSONObject("{\"id\": 721, "
                + "\"description\": \"Matrícula\", \"payment_method\": \"Pix\", \"due_date\": \"2024-04-10\", "
                + "\"amount\": \"99.00\", \"payment_date\": null, \"amount_paid\": null, \"boleto_url\": null}"));
        Steps.pull(Steps.shown(main, FinancasFragment.class).getView().findViewById(R.id.swipeContainer));
        // The new bill is added straight to the account on the server, so only the pull can bring
        // it in. The wait ends when row 0 has a tvTitulo, meaning a bill row has replaced the
        // message.
        Device.idleUntil(() -> list.getChildAt(0).findViewById(R.id.tvTitulo) != null);
        assertEquals("Matrícula", text(list.getChildAt(0), R.id.tvTitulo));
    }
}
