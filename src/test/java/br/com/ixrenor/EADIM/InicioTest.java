/*
 * Checks the home page after login: row 0 holds the short videos, row 1 the dashboard, and rows
 * from 2 on the course cards. Tests cover the dashboard and card figures, the screens a card opens
 * (Módulos, help, grades, Aula), a finished course's review and certificate, edits to server state
 * made before login, and pull-to-refresh picking up progress and video changes made on the server
 * outside the app. Tests that edit the server call Device.launch first, because launching resets
 * the server state and would wipe earlier edits.
 */
package br.com.ixrenor.EADIM;

import static br.com.ixrenor.EADIM.Steps.image;
import static br.com.ixrenor.EADIM.Steps.row;
import static br.com.ixrenor.EADIM.Steps.shown;
import static br.com.ixrenor.EADIM.Steps.tap;
import static br.com.ixrenor.EADIM.Steps.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.Base.AjudaActivity;
import stub.server.StubServer;

/** Job 1: the home page's course cards, dashboard and refresh. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void homeShowsDashboardAndCardsAndACardOpensItsModules() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        RecyclerView home = Steps.home(main);
        // Maria has an open bill past its due date.
        Device.idleUntil(() -> shown(row(home, 1), R.id.rlNotPagamento) == View.VISIBLE);
        View dashboard = row(home, 1);
        assertEquals("20%", text(dashboard, R.id.tvPercentualDashboard));
        assertEquals("0/2 concluídos", text(dashboard, R.id.tvCursosConcluidos));
        assertEquals("Nota média: 7.50", text(dashboard, R.id.tvNotaMedia));
        assertEquals(R.drawable.ic_medalha, image(dashboard, R.id.ivMedalha1));
        // Two courses with none finished give 0/2; the first medal is lit and the second is not.
        assertEquals(R.drawable.ic_medalha_off, image(dashboard, R.id.ivMedalha2));

        View card = row(home, 2);
        assertEquals("Fundamentos de Programação", text(card, R.id.tvTitulo));
        assertEquals("O aluno terá conhecimento de 5 aulas diferentes", text(card, R.id.tvNumeroAulas));
        assertEquals("58% completo", text(card, R.id.tvPercentual));
        assertEquals(R.drawable.ic_medalha, image(card, R.id.ivMedalha3));
        assertEquals(R.drawable.ic_medalha_off, image(card, R.id.ivMedalha4));
        assertEquals(View.VISIBLE, shown(card, R.id.btnContinuar));
        assertEquals("Nota média: 8.75", text(card, R.id.tvNotaMedia));
        // An unfinished course keeps its certificate hidden, and the course not started (row 3)
        // offers Iniciar with its grades box gone.
        assertEquals(View.GONE, shown(card, R.id.rlCertificado));
        View other = row(home, 3);
        assertEquals(View.VISIBLE, shown(other, R.id.btnIniciar));
        assertEquals(View.GONE, shown(other, R.id.rlNotas));

        tap(card, R.id.rlFundo);
        // Tapping the card switches MainActivity's current fragment to 2 and opens Módulos, whose
        // row 1 is the first module.
        assertEquals(2, main.getCurrentFragment());
        assertEquals("Módulos", Steps.title(main));
        assertEquals("Primeiros passos", text(row(Steps.list(main), 1), R.id.tvTitulo));
    }

    @Test
    public void aCardsHelpGradesAndContinuarOpenTheirScreens() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        View card = row(Steps.home(main), 2);

        tap(card, R.id.ivAjuda);
        AjudaActivity help = Device.startNext(main, AjudaActivity.class);
        assertEquals("Lógica, variáveis, condicionais e laços para quem está começando.", text(help.getWindow().getDecorView(), R.id.tvMensagem));

        tap(card, R.id.rlNotas);
        assertEquals("Minhas notas", Steps.title(main));
        assertEquals(4, Steps.screen(main).<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        // Going back returns to the home page, so the same card view can be tapped again.
        main.getIvVoltar().performClick();
        Device.idle();

        tap(card, R.id.btnContinuar);
        assertEquals(2, main.getCurrentFragment());
        assertEquals("Aula", Steps.title(main));
        // Continuar resumes the course at a lesson list starting with "Estruturas de controle".
        assertEquals("Estruturas de controle", text(row(Steps.list(main), 0), R.id.tvTitulo));
    }

    @Test
    public void finishedCourseOffersReviewAndItsCertificate() {
        View card = row(Steps.home(Steps.logIn("52998224725", "joao2024")), 2);
        assertEquals(View.VISIBLE, shown(card, R.id.btnRevisar));
        // A finished course shows Revisar, while Continuar turns INVISIBLE rather than GONE and so
        // keeps its space in the card.
        assertEquals(View.INVISIBLE, shown(card, R.id.btnContinuar));
        assertEquals(View.VISIBLE, shown(card, R.id.rlCertificado));
        assertEquals(R.drawable.ic_medalha, image(card, R.id.ivMedalha6));
    }

    @Test
    public void newStudentSeesNoGradesAndACourseWithoutDescriptionSaysSo() throws Exception {
        MainActivity main = Device.launch();
        JSONArray courses = StubServer.account("ana@example.com").getJSONArray("courses");
        // Clearing the second course's description makes its help screen fall back to a fixed
        // message. The edit comes after launch and before login so that the app reads it.
        courses.getJSONObject(1).put("description", JSONObject.NULL);
        RecyclerView home = Steps.home(Steps.logIn(main, "ana@example.com", "ana12345"));
        View dashboard = row(home, 1);
        assertEquals("0%", text(dashboard, R.id.tvPercentualDashboard));
        // A student with no grades sees 0% and an average written as a plain 0.
        assertEquals("Nota média: 0", text(dashboard, R.id.tvNotaMedia));
        assertEquals(R.drawable.ic_medalha_off, image(dashboard, R.id.ivMedalha1));
        View card = row(home, 2);
        assertEquals(View.VISIBLE, shown(card, R.id.btnIniciar));
        assertEquals(View.GONE, shown(card, R.id.rlNotas));

        tap(row(home, 3), R.id.ivAjuda);
        AjudaActivity help = Device.startNext(main, AjudaActivity.class);
        assertEquals("Sem descritivo informado para o curso.", text(help.getWindow().getDecorView(), R.id.tvMensagem));
    }

    @Test
    public void withoutAVideoTokenHomeHasNoVideosAndItsCallsEnd() throws Exception {
        MainActivity main = Device.launch();
        // An empty video access token leaves the home page's video row hidden.
        StubServer.state().getJSONObject("vimeo").put("access_token", "");
        RecyclerView home = Steps.home(Steps.logIn(main, "ana@example.com", "ana12345"));
        assertEquals(View.GONE, shown(row(home, 0), R.id.rvVideos));
    }

    @Test
    public void pullToRefreshShowsProgressAndVideosChangedElsewhere() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        RecyclerView home = Steps.home(main);
        RecyclerView videos = row(home, 0).findViewById(R.id.rvVideos);
        // The video adapter fills asynchronously; the third video starts with the plain
        // background.
        Device.idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 3);
        assertEquals(R.drawable.ic_background_video, image(row(videos, 2), R.id.ivBackGround));

        Steps.putElsewhere("lms/learningObjects/408/start", "");
        Steps.putElsewhere("shortVideos/603/start", "");
        Steps.pull(main.getInicioFragment().getView().findViewById(R.id.swipeContainer));
        // Two changes are made on the server, then one pull: the card moves from 58% to 67% and
        // the third video's background turns to the gray circle.
        Device.idleUntil(() -> text(row(home, 2), R.id.tvPercentual).equals("67% completo"));
        RecyclerView refreshed = row(home, 0).findViewById(R.id.rvVideos);
        Device.idleUntil(() -> refreshed.getAdapter().getItemCount() == 3
                && image(row(refreshed, 2), R.id.ivBackGround) == R.drawable.ic_background_circle_video_gray);

        // With no short videos left on the server, the next pull hides the video row.
        StubServer.state().put("short_videos", new JSONArray());
        Steps.pull(main.getInicioFragment().getView().findViewById(R.id.swipeContainer));
        Device.idleUntil(() -> shown(row(home, 0), R.id.rvVideos) == View.GONE);
    }
}
