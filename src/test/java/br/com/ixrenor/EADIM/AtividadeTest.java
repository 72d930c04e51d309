/*
 * Robolectric tests that log in, walk down to a lesson and drive AtividadeFragment through its
 * video, PDF, multiple-choice and objective steps. After each step they check the status that
 * StubServer has recorded for each learning object. The helpers read the account and catalog JSON
 * held by StubServer. Some tests change a catalog entry partway through to make one request fail,
 * then put the value back and check that the same button works again. The grade tests continue
 * into MessageGradeActivity and check its message, its buttons and where each button leads.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.ixrenor.EADIM.Curso.AtividadeFragment;
import br.com.ixrenor.EADIM.Curso.AulaFragment;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.Curso.MaterialApoioActivity;
import br.com.ixrenor.EADIM.Curso.MessageGradeActivity;
import br.com.ixrenor.EADIM.Curso.VideoActivity;
import stub.server.StubServer;

/** Jobs 6 and 7: the activities of a lesson, then its grade screen. */
@RunWith(RobolectricTestRunner.class)
public class AtividadeTest {

    /**
     * Logins of the two accounts these tests use; each Steps.logIn call passes the matching
     * password.
     */
    private static final String MARIA = "maria@example.com";
    private static final String ANA = "ana@example.com";

    /** The learning object's status on the server, and the answers stored with it. */
    private static String status(String login, int lo) {
        // A learning object that has no entry under the account's "learning" object reads as
        // NotStarted, so the helper also covers objects that were never opened.
        JSONObject entry = StubServer.account(login).optJSONObject("learning").optJSONObject(String.valueOf(lo));
        return entry == null ? "NotStarted" : entry.optString("status");
    }

    /** A learning object of the course Fundamentos in the server's catalog: module, lesson, index. */
    private static JSONObject catalog(int module, int lesson, int index) throws JSONException {
        // Course 0 of the catalog; module, lesson and index are zero-based. The returned object is
        // the one StubServer holds, so the tests call put on it to change what later requests see.
        return StubServer.state().getJSONArray("courses").getJSONObject(0).getJSONArray("modules").getJSONObject(module)
                .getJSONArray("lessons").getJSONObject(lesson).getJSONArray("learning_objects").getJSONObject(index);
    }

    private static String answers(String login, int lo) {
        // Unlike status, this expects the entry to exist. It returns the stored answer list as
        // text, for example "[4091,4092]".
        return StubServer.account(login).optJSONObject("learning").optJSONObject(String.valueOf(lo)).optString("data");
    }

    /** Maria's lesson list of module 2 (Estruturas de controle): Condicionais done, then Laços. */
    private static ListView mariasLessons(MainActivity main) {
        // Taps Continuar on row 2 of the first course's module list, which opens that module's
        // lessons.
        Steps.row(Steps.modules(main, 0), 2).findViewById(R.id.btnContinuar).performClick();
        ListView lessons = Steps.shown(main, AulaFragment.class).getView().findViewById(R.id.listView);
        // Waits for all six rows, so callers never tap a row before the lessons have loaded.
        Device.idleUntil(() -> lessons.getCount() == 6);
        return lessons;
    }

    /** Iniciar on the lesson Laços de repetição: its PDF shows; AVANÇAR goes to the next one. */
    private static View lacosAfterThePdf(MainActivity main) {
        // Row 2 is the lesson Laços de repetição, which starts at its PDF.
        Steps.row(mariasLessons(main), 2).findViewById(R.id.btnIniciar).performClick();
        View screen = Steps.shown(main, AtividadeFragment.class).getView();
        PDFView pdf = screen.findViewById(R.id.pdfView);
        // The one-page PDF has to finish rendering before AVANÇAR is tapped. The helper then waits
        // until the multiple-choice panel is visible.
        Device.idleUntil(() -> pdf.getPageCount() == 1);
        screen.findViewById(R.id.btnPDFContinuar).performClick();
        Device.idleUntil(() -> screen.findViewById(R.id.llMultiplaEscolha).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Taps the multiple-choice alternatives in these rows, in order. */
    private static void tap(View screen, int... rows) {
        RecyclerView list = screen.findViewById(R.id.recyclerMultipleChoice);
        for (int row : rows) {
            // Each tap toggles a row, so listing the same row twice leaves it unselected.
            Steps.row(list, row).findViewById(R.id.tvMultiplaEscolha).performClick();
        }
    }

    /** The video's thumbnail, once the app has fetched it. */
    private static Bitmap bitmap(ImageView view) {
        // Returns null until the app has set a drawable. The cast assumes the thumbnail is set as
        // a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void shows(View screen, int id) {
        // Waits until the view's alpha reaches 1, meaning it is fully shown.
        Device.idleUntil(() -> screen.findViewById(id).getAlpha() == 1f);
    }

    @Test
    public void videoAndPdfActivitiesPlayTheVimeoLinkShowThePdfAndMoveOn() throws JSONException {
        // Menu item 1 is Cursos. Iniciar on the first course opens its lessons, and row 2 opens
        // the first activity, a video.
        MainActivity main = Steps.logIn(ANA, "ana12345");
        Steps.menu(main, 1);
        ListView courses = Steps.shown(main, CursoFragment.class).getView().findViewById(R.id.listView);
        Steps.row(courses, 0).findViewById(R.id.btnIniciar).performClick();
        ListView lessons = Steps.shown(main, AulaFragment.class).getView().findViewById(R.id.listView);
        Steps.row(lessons, 2).findViewById(R.id.rlFundo).performClick();

        View screen = Steps.shown(main, AtividadeFragment.class).getView();
        ImageView thumbnail = screen.findViewById(R.id.ivVideo);
        Device.idleUntil(() -> bitmap(thumbnail) != null);
        Button avancar = screen.findViewById(R.id.btnVideoContinuar);
        avancar.performClick();
        // Advancing before the video has been watched is refused with this alert.
        Steps.assertAlert("Você ainda não assistiu ao vídeo da aula.");

        Bitmap before = bitmap(thumbnail);
        thumbnail.performClick();
        String link = "https://files.courses.example/vimeo/900001/video_360p.mp4";
        // The thumbnail's tap starts VideoActivity, passing the MP4 link in the "videoUrl" extra;
        // the player must then load exactly that URL.
        assertEquals(link, shadowOf(main).peekNextStartedActivity().getStringExtra("videoUrl"));
        VideoActivity video = Device.startNext(main, VideoActivity.class);
        StyledPlayerView player = video.findViewById(R.id.playerView);
        assertEquals(link, player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        // Leaving the app pauses the video, and coming back plays it again.
        List<Boolean> playing = new ArrayList<>();
        player.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                playing.add(playWhenReady);
            }
        });
        Steps.leaveAndReturn(video);
        // Leaving VideoActivity sets playWhenReady to false and returning sets it back to true,
        // giving [false, true].
        assertEquals(Arrays.asList(false, true), playing);
        // After the video, the thumbnail is replaced by a new bitmap, and object 401 is
        // Incomplete: watched but not yet ended.
        Device.idleUntil(() -> bitmap(thumbnail) != null && bitmap(thumbnail) != before);
        assertEquals("Incomplete", status(ANA, 401));

        avancar.performClick();
        PDFView pdf = screen.findViewById(R.id.pdfView);
        Device.idleUntil(() -> pdf.getPageCount() == 1 && screen.findViewById(R.id.ivOpenFull).getVisibility() == View.VISIBLE);
        // AVANÇAR ends the video, so 401 becomes Completed. The PDF that follows, 402, is
        // Completed as soon as it is shown, and its file is saved in the app's files directory.
        assertEquals("Completed", status(ANA, 401));
        assertEquals("Completed", status(ANA, 402));
        assertTrue(new File(main.getFilesDir(), "guia-de-estudos.pdf").exists());
        View track = screen.findViewById(R.id.llProgressoFundo);
        // The progress bar's width over the track's width should be 2/5 = 0.4, within 0.01, after
        // two of the five activities.
        assertEquals(2 / 5.0, screen.findViewById(R.id.llProgresso).getLayoutParams().width / (double) track.getWidth(), 0.01);

        screen.findViewById(R.id.ivOpenFull).performClick();
        Intent full = shadowOf(main).peekNextStartedActivity();
        // The full-screen viewer is told with isLocal that it is opening the saved file, not the
        // remote one.
        assertTrue(full.getBooleanExtra("isLocal", false));
        MaterialApoioActivity viewer = Device.startNext(main, MaterialApoioActivity.class);
        PDFView fullPdf = viewer.findViewById(R.id.pdfView);
        Device.idleUntil(() -> fullPdf.getPageCount() == 1);

        screen.findViewById(R.id.btnPDFContinuar).performClick();
        // Leaving the PDF moves on to the next lesson, whose first activity is Variáveis e tipos.
        Device.idleUntil(() -> ((TextView) screen.findViewById(R.id.tvAula)).getText().toString().equals("Variáveis e tipos"));

        // The next video is watched, but the server rejects its end: the next tap ends it again.
        Steps.close(video, main);
        Device.idleUntil(() -> bitmap(thumbnail) != null);
        thumbnail.performClick();
        // Watching the new video starts object 403, which is therefore Incomplete.
        Device.idleUntil(() -> status(ANA, 403).equals("Incomplete"));
        Device.settle();
        // With its catalog id changed to 9403, ending 403 fails and the alert shows. Restoring 403
        // lets the next AVANÇAR end it and move on to the objective question.
        catalog(0, 1, 0).put("id", 9403);
        avancar.performClick();
        Steps.assertAlert("Não foi possível avançar para a próxima atividade.");
        catalog(0, 1, 0).put("id", 403);
        avancar.performClick();
        Device.idleUntil(() -> screen.findViewById(R.id.llObjetiva).getVisibility() == View.VISIBLE);
        assertEquals("Completed", status(ANA, 403));
    }

    @Test
    public void aFailedLoadAfterAFinishedPdfStaysOnItSoTheNextTapLoadsTheNextActivity() throws JSONException {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        Steps.row(mariasLessons(main), 2).findViewById(R.id.btnIniciar).performClick();
        View screen = Steps.shown(main, AtividadeFragment.class).getView();
        PDFView pdf = screen.findViewById(R.id.pdfView);
        Device.idleUntil(() -> pdf.getPageCount() == 1);
        // With object 409's id changed, loading the next activity fails. Once the id is restored,
        // the same PDF button has to load it, so the screen stays on the PDF.
        catalog(1, 1, 1).put("id", 9409);
        screen.findViewById(R.id.btnPDFContinuar).performClick();
        Steps.assertAlert("Não foi possível avançar para a próxima atividade.");
        catalog(1, 1, 1).put("id", 409);
        screen.findViewById(R.id.btnPDFContinuar).performClick();
        Device.idleUntil(() -> screen.findViewById(R.id.llMultiplaEscolha).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPdfThatCannotBeDownloadedSaysWhyAndOffersNoFullView() throws JSONException {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        // Pointing the PDF at a file that is not on the server makes the download fail. The error
        // text is shown, and the full-view icon stays hidden.
        catalog(1, 1, 0).put("resource", "https://files.courses.example/files/nao-existe.pdf");
        Steps.row(mariasLessons(main), 2).findViewById(R.id.btnIniciar).performClick();
        View screen = Steps.shown(main, AtividadeFragment.class).getView();
        Steps.assertShows(main, "FileNotFoundException: Arquivo não encontrado.");
        assertEquals(View.GONE, screen.findViewById(R.id.ivOpenFull).getVisibility());
    }

    @Test
    public void questionsSendOnlyTheChosenAnswersAndVoltarShowsTheGradedLesson() {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        View screen = lacosAfterThePdf(main);
        Button verificar = screen.findViewById(R.id.btnMultiplaEscolhaContinuar);
        // Verificar with nothing chosen sends no answer, so 409 stays Incomplete.
        verificar.performClick();
        Device.idle();
        assertEquals("Incomplete", status(MARIA, 409));

        // Taps rows 0, 1, 3 and 3 again, which deselects row 3. Only 4091 and 4092 are sent, and
        // the answer counts as partially right.
        tap(screen, 0, 1, 3, 3);
        verificar.performClick();
        shows(screen, R.id.tvMultiplaEscolhaParcial);
        assertEquals("PassedPartially", status(MARIA, 409));
        assertEquals("[4091,4092]", answers(MARIA, 409));

        // A second Verificar, once the result is shown, moves on to the objective question.
        verificar.performClick();
        TextView first = screen.findViewById(R.id.tvObjetiva1);
        Device.idleUntil(() -> first.getText().toString().startsWith("Sim"));
        // Taps option 1 and then option 2, yet only [4102] is stored, so the later choice replaces
        // the earlier one and is graded wrong.
        first.performClick();
        screen.findViewById(R.id.tvObjetiva2).performClick();
        screen.findViewById(R.id.btnObjetivaContinuar).performClick();
        shows(screen, R.id.tvObjetivaErrada);
        assertEquals("[4102]", answers(MARIA, 410));

        // Finishing the lesson starts the grade screen with a grade extra of 2.5.
        assertEquals(2.5, Steps.started(main).getDoubleExtra("grade", -1), 0);
        MessageGradeActivity grade = Device.startNext(main, MessageGradeActivity.class);
        grade.findViewById(R.id.tvVoltar).performClick();
        Steps.close(grade, main);
        ListView lessons = Steps.shown(main, AulaFragment.class).getView().findViewById(R.id.listView);
        Steps.row(lessons, 2).findViewById(R.id.rlFundo).performClick();
        // After Voltar, expanding the lesson again shows its failed state: Tentar novamente
        // visible and a Game Over message.
        Device.idleUntil(() -> Steps.row(lessons, 2).findViewById(R.id.btnTentarNovamente).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) Steps.row(lessons, 2).findViewById(R.id.tvMessage)).getText().toString().startsWith("Game Over"));
    }

    @Test
    public void belowTheMinimumGradeTentarNovamenteResetsTheLessonAndReopensItsFirstActivity() {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        View screen = lacosAfterThePdf(main);
        // Only row 2 is chosen and it is graded wrong. The second tap moves on, and objective
        // option 1 is right.
        tap(screen, 2);
        Button multipla = screen.findViewById(R.id.btnMultiplaEscolhaContinuar);
        multipla.performClick();
        shows(screen, R.id.tvMultiplaEscolhaErrada);
        multipla.performClick();
        Device.idleUntil(() -> screen.findViewById(R.id.llObjetiva).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.tvObjetiva1).performClick();
        screen.findViewById(R.id.btnObjetivaContinuar).performClick();
        shows(screen, R.id.tvObjetivaCerta);

        // A grade of 5.0 is below the minimum, so the grade screen shows the failure message and
        // no Continuar button.
        assertEquals(5.0, Steps.started(main).getDoubleExtra("grade", -1), 0);
        MessageGradeActivity grade = Device.startNext(main, MessageGradeActivity.class);
        assertEquals("Você não foi bem dessa vez.", ((TextView) grade.findViewById(R.id.tvMessage1)).getText().toString());
        assertEquals(View.GONE, grade.findViewById(R.id.btnContinuar).getVisibility());

        grade.findViewById(R.id.btnTentarNovamente).performClick();
        // Tentar novamente closes the grade screen and reopens the lesson's first activity, the
        // PDF. Both question objects are reset to NotStarted on the server.
        assertTrue(grade.isFinishing());
        Device.idleUntil(() -> screen.findViewById(R.id.rlPDF).getVisibility() == View.VISIBLE);
        assertEquals("NotStarted", status(MARIA, 409));
        assertEquals("NotStarted", status(MARIA, 410));
    }

    @Test
    public void aPassedLessonsContinuarGoesOnToTheNextLesson() {
        MainActivity main = Steps.logIn(MARIA, "senha123");
        ListView lessons = mariasLessons(main);
        // Expanding the finished lesson Condicionais adds two rows (6 to 8). Row 3 is then one of
        // its activities, which opens already answered correctly.
        Steps.row(lessons, 1).findViewById(R.id.rlFundo).performClick();
        Device.idleUntil(() -> lessons.getCount() == 8);
        Steps.row(lessons, 3).findViewById(R.id.rlFundo).performClick();
        View screen = Steps.shown(main, AtividadeFragment.class).getView();
        shows(screen, R.id.tvObjetivaCerta);
        screen.findViewById(R.id.btnObjetivaContinuar).performClick();
        Steps.started(main);
        MessageGradeActivity grade = Device.startNext(main, MessageGradeActivity.class);
        assertEquals("Você fez um bom trabalho!", ((TextView) grade.findViewById(R.id.tvMessage1)).getText().toString());
        // On a passed lesson, Continuar leads to the next lesson, Laços de repetição, which opens
        // at its PDF.
        grade.findViewById(R.id.btnContinuar).performClick();
        Device.idleUntil(() -> ((TextView) screen.findViewById(R.id.tvAula)).getText().toString().equals("Laços de repetição")
                && screen.findViewById(R.id.rlPDF).getVisibility() == View.VISIBLE);
    }
}
