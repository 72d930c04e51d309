/*
 * Exercises the support-material list of a course module and its PDF viewer,
 * MaterialApoioActivity. Tests log in and open a module's material list, either from the first
 * module row or through a lesson. They then tap a row and take the viewer the app starts next. The
 * StubServer account's "attachments" object records started_at and ended_at per attachment id,
 * which the tests read through mark. setResource repoints an attachment's file in the stub's
 * shared state before the list is opened.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import br.com.ixrenor.EADIM.Curso.AulaFragment;
import br.com.ixrenor.EADIM.Curso.MaterialApoioActivity;
import br.com.ixrenor.EADIM.Curso.MaterialApoioFragment;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MaterialApoioTest {

    private static final String MARIA = "maria@example.com";

    /**
     * Looks the list up in the MaterialApoioFragment currently shown, so it works only after a
     * material list has been opened.
     */
    private static RecyclerView materialList(MainActivity main) {
        return Steps.shown(main, MaterialApoioFragment.class).getView().findViewById(R.id.recycler);
    }

    /**
     * Reads the per-account marks, keyed by the attachment id as a string; optJSONObject yields
     * null when that id has no entry.
     */
    private static JSONObject mark(String attachmentId) throws JSONException {
        return StubServer.account(MARIA).getJSONObject("attachments").optJSONObject(attachmentId);
    }

    /**
     * Changes each entry in the stub's attachment catalog that has this id; with no match nothing
     * changes.
     */
    private static void setResource(int attachmentId, String resource) throws JSONException {
        JSONArray all = StubServer.state().getJSONArray("attachments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == attachmentId) {
                all.getJSONObject(i).put("resource", resource);
            }
        }
    }

    @Test
    public void openingMaterialStartsItShowsThePdfAndFecharEndsIt() throws JSONException {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        Steps.row(Steps.modules(main, 0), 0).findViewById(R.id.llMaterialApoio).performClick();
        RecyclerView list = materialList(main);
        // Row 0 already shows its check mark and row 1 does not, so row 1 is the one whose start
        // and end are tracked.
        assertEquals(View.VISIBLE, Steps.row(list, 0).findViewById(R.id.ivChecked).getVisibility());
        View cronograma = Steps.row(list, 1);
        assertEquals(View.GONE, cronograma.findViewById(R.id.ivChecked).getVisibility());

        cronograma.performClick();
        MaterialApoioActivity viewer = Device.startNext(main, MaterialApoioActivity.class);
        PDFView pdf = viewer.findViewById(R.id.pdfView);
        // Waiting for one rendered page ties the started_at check to the document having loaded.
        Device.idleUntil(() -> pdf.getPageCount() == 1);
        assertTrue(mark("502").has("started_at"));
        assertFalse(mark("502").has("ended_at"));

        shadowOf(viewer).clickMenuItem(R.id.menu_close);
        Device.idleUntil(viewer::isFinishing);
        assertTrue(mark("502").has("ended_at"));

        Steps.close(viewer, main);
        // The view holder can be null while the list is re-laid out, hence the null test before
        // the check mark is read.
        Device.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null && list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.ivChecked).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefreshKeepsTheRowsUntilItsReply() throws Exception {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        Steps.row(Steps.modules(main, 0), 0).findViewById(R.id.llMaterialApoio).performClick();
        RecyclerView list = materialList(main);
        // The baseline is two loaded rows, taken before any calls are held.
        Device.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        CountDownLatch network = Device.holdCalls();
        try {
            Steps.pull(Steps.screen(main).findViewById(R.id.swipeContainer));
            assertEquals(2, list.getAdapter().getItemCount());
        } finally {
            // Counting down in finally releases the held calls even when the assertion fails, so
            // the settle below is not blocked.
            network.countDown();
        }
        Device.settle();
        // The rows survive the refresh both while its reply is pending and after it arrives.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void moduleMaterialThatIsNotAPdfShowsTheViewersError() throws JSONException {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        // Attachment 503 gets an address that is not a PDF file, so the viewer cannot open it.
        setResource(503, "https://files.courses.example/survey/7");
        Steps.row(Steps.modules(main, 0), 1).findViewById(R.id.btnRevisar).performClick();
        ListView lessons = Steps.shown(main, AulaFragment.class).getView().findViewById(R.id.listView);
        Steps.row(lessons, 0).findViewById(R.id.llMaterialApoio).performClick();
        Steps.row(materialList(main), 0).performClick();
        Device.startNext(main, MaterialApoioActivity.class);

        Steps.assertAlert("Erro ao abrir o documento.");
        // The start mark is recorded even though the document fails to open.
        assertTrue(mark("503").has("started_at"));
    }

    @Test
    public void startedMaterialIsNotStartedAgainAndAMissingFileShowsAnAlert() throws JSONException {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        setResource(501, "https://files.courses.example/files/nao-existe.pdf");
        Steps.row(Steps.modules(main, 0), 0).findViewById(R.id.llMaterialApoio).performClick();
        Steps.row(materialList(main), 0).performClick();
        // Row 0 was already checked, and the intent that opens it carries no idAttachment extra;
        // peek leaves the intent queued for startNext below.
        assertFalse(shadowOf(main).peekNextStartedActivity().hasExtra("idAttachment"));
        MaterialApoioActivity viewer = Device.startNext(main, MaterialApoioActivity.class);

        Steps.assertAlert("FileNotFoundException: Arquivo não encontrado.");
        shadowOf(viewer).clickMenuItem(R.id.menu_close);
        // The close menu item still finishes the viewer after the missing-file alert.
        assertTrue(viewer.isFinishing());
    }
}
