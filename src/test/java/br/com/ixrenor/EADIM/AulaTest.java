/*
 * Robolectric tests of a module's lesson list (AulaFragment). They check the header's progress
 * figures, the icon and arrow each lesson or activity row gets from its status, and expanding and
 * collapsing lessons. They also cover the summary of a failed lesson, which rows are locked, and
 * opening the next activity from a row. The last two tests open the module's support material and
 * check that turning on video downloads first asks for storage permission and then queues each
 * video of the module with DownloadManager.
 */
package br.com.ixrenor.EADIM;

import static br.com.ixrenor.EADIM.Steps.image;
import static br.com.ixrenor.EADIM.Steps.row;
import static br.com.ixrenor.EADIM.Steps.shown;
import static br.com.ixrenor.EADIM.Steps.tap;
import static br.com.ixrenor.EADIM.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Set;
import java.util.TreeSet;

/** Job 5: the lesson screen (AulaFragment) of a module. */
@RunWith(RobolectricTestRunner.class)
public class AulaTest {

    /** Cursos page, a course's modules, then the module's visible button. */
    private static ListView module(MainActivity main, int course, int module) {
        // Menu item 1 is Cursos. The module list is offset by one row, so module 0 is row 1.
        Steps.menu(main, 1);
        tap(row(Steps.list(main), course), R.id.rlFundo);
        View row = row(Steps.list(main), module + 1);
        // Taps whichever of Revisar, Continuar or Iniciar the module row shows; the title check
        // below confirms the lesson screen opened.
        for (int button : new int[] {R.id.btnRevisar, R.id.btnContinuar, R.id.btnIniciar}) {
            if (shown(row, button) == View.VISIBLE) {
                tap(row, button);
            }
        }
        assertEquals("Aula", Steps.title(main));
        return Steps.list(main);
    }

    @Test
    public void theLessonsOfThePointersModuleAndIniciarOpensTheNextActivity() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        // Continuar on Maria's home row 2 opens the module she is working on.
        tap(row(Steps.home(main), 2), R.id.btnContinuar);
        ListView lessons = Steps.list(main);
        View header = row(lessons, 0);
        // The header reports 40% complete and four activities, and shows no support-material entry
        // for this module.
        assertEquals("40% completo", text(header, R.id.tvPercentual));
        assertEquals("Total de atividades: 4", text(header, R.id.tvTotalAtividades));
        assertEquals(View.GONE, shown(header, R.id.llMaterialApoio));
        View done = row(lessons, 1);
        assertEquals("Condicionais", text(done, R.id.tvTitulo));
        // A finished lesson gets a green star and a down arrow, because it starts collapsed.
        assertEquals(R.drawable.ic_estrela_green, image(done, R.id.ivIco));
        assertEquals(R.drawable.ic_down, image(done, R.id.ivSeta));
        View current = row(lessons, 2);
        // The current lesson starts expanded, with an up arrow and a total of 2.
        assertEquals(R.drawable.ic_up, image(current, R.id.ivSeta));
        assertEquals("2", text(current, R.id.tvTotal));
        assertEquals("Siga com sua jornada de aprendizagem", text(current, R.id.tvMessage));
        assertEquals(R.drawable.ic_material_apoio, image(row(lessons, 3), R.id.ivIco));
        View notStarted = row(lessons, 4);
        assertEquals(R.drawable.ic_atividade_cinza, image(notStarted, R.id.ivIco));
        // A not-started activity row has no click listener, so it cannot be opened from the list.
        assertFalse(notStarted.findViewById(R.id.rlFundo).hasOnClickListeners());

        tap(row(lessons, 2), R.id.btnIniciar);
        assertEquals("Atividade", Steps.title(main));
        // Iniciar opens the next activity; here it is a PDF, found by its title.
        Device.idleUntil(() -> text(Steps.screen(main), R.id.tvPDFTitulo).equals("Resumo: for, while e do-while"));
    }

    @Test
    public void tappingALessonExpandsAndCollapsesIt() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        tap(row(Steps.home(main), 2), R.id.btnContinuar);
        ListView lessons = Steps.list(main);
        // Six rows: the header, two lessons and the current lesson's three child rows.
        assertEquals(6, lessons.getCount());

        tap(row(lessons, 1), R.id.rlFundo);
        // Expanding Condicionais adds its two activity rows, green for done.
        assertEquals(8, lessons.getCount());
        View done = row(lessons, 1);
        assertEquals("Sucesso!\nVocê conquistou seu objetivo!", text(done, R.id.tvMessage));
        assertEquals(R.drawable.ic_medalha_sucesso, image(done, R.id.ivSucesso));
        assertEquals(View.VISIBLE, shown(done, R.id.btnTentarNovamente));
        assertEquals(R.drawable.ic_video_verde, image(row(lessons, 2), R.id.ivIco));
        assertEquals(R.drawable.ic_atividade_verde, image(row(lessons, 3), R.id.ivIco));

        tap(row(lessons, 1), R.id.rlFundo);
        tap(row(lessons, 2), R.id.rlFundo);
        // Collapsing Condicionais leaves 6 rows. Collapsing the current lesson then removes its
        // three child rows, leaving 3.
        assertEquals(3, lessons.getCount());
    }

    @Test
    public void aFailedLessonShowsGameOverWithItsWrongAndPartialAnswers() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        // Gives learning objects 408 to 410 a start and two ends, with the answers 4091 and 4102,
        // before the module opens, so the lesson loads as failed.
        Steps.putElsewhere("lms/learningObjects/408/start", "");
        Steps.putElsewhere("lms/learningObjects/409/end", "{\"data\":[4091]}");
        Steps.putElsewhere("lms/learningObjects/410/end", "{\"data\":[4102]}");
        ListView lessons = module(main, 0, 1);
        tap(row(lessons, 2), R.id.rlFundo);
        View failed = row(lessons, 2);
        assertEquals(R.drawable.ic_estrela_yellow, image(failed, R.id.ivIco));
        // A failed lesson shows its average as 2.50 and its count of failures as 1.
        assertEquals("2.50", text(failed, R.id.tvNotaMedia));
        assertEquals("1", text(failed, R.id.tvFalha));
        assertEquals("Game Over\nRepita as etapas e conquiste a medalha de ouro", text(failed, R.id.tvMessage));
        assertEquals(R.drawable.ic_medalha_falha, image(failed, R.id.ivSucesso));
        assertEquals(View.VISIBLE, shown(failed, R.id.btnTentarNovamente));
        // A partly right activity is yellow and a wrong one is red.
        assertEquals(R.drawable.ic_atividade_yellow, image(row(lessons, 4), R.id.ivIco));
        assertEquals(R.drawable.ic_atividade_vermelho, image(row(lessons, 5), R.id.ivIco));
    }

    @Test
    public void lessonsAfterThePointerAreLockedAndTheNextActivityRowOpensIt() {
        MainActivity main = Steps.logIn("ana@example.com", "ana12345");
        // Ana's module has only five rows, because lessons after the current one cannot be
        // expanded.
        tap(row(Steps.home(main), 2), R.id.btnIniciar);
        ListView lessons = Steps.list(main);
        assertEquals(5, lessons.getCount());
        View locked = row(lessons, 4);
        // A locked lesson gets the disabled star, no arrow and no click listener.
        assertEquals(R.drawable.ic_estrela_disable, image(locked, R.id.ivIco));
        assertEquals(View.GONE, shown(locked, R.id.ivSeta));
        assertFalse(locked.findViewById(R.id.rlFundo).hasOnClickListeners());
        // Row 1 stays collapsed and row 3 cannot be opened. Row 2, the next activity (a blue video
        // icon), is the one that opens.
        assertEquals(View.GONE, shown(row(lessons, 1), R.id.rlPainel));
        assertFalse(row(lessons, 3).findViewById(R.id.rlFundo).hasOnClickListeners());
        assertEquals(R.drawable.ic_video_azul, image(row(lessons, 2), R.id.ivIco));

        tap(row(lessons, 2), R.id.rlFundo);
        assertEquals("Atividade", Steps.title(main));
        Device.idleUntil(() -> text(Steps.screen(main), R.id.tvVideoTitulo).equals("Apresentação do curso"));
    }

    @Test
    public void theModulesMaterialOpensItsAttachments() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        // The header's support-material entry opens the Material de apoio screen, which lists the
        // module's single attachment.
        tap(row(module(main, 0, 0), 0), R.id.llMaterialApoio);
        assertEquals("Material de apoio", Steps.title(main));
        RecyclerView material = Steps.screen(main).findViewById(R.id.recycler);
        Device.idleUntil(() -> material.getAdapter().getItemCount() == 1);
        assertEquals("Apostila do módulo 1", text(row(material, 0), R.id.tvTitulo));
    }

    @Test
    public void baixarVideosAsksForStorageThenQueuesEachVideoOfTheModule() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        ListView lessons = module(main, 0, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Without the permission, the first tap only asks for WRITE_EXTERNAL_STORAGE with request
        // code 0, and nothing is queued.
        tap(row(lessons, 0), R.id.swBaixarVideos);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported through MainActivity, which passes it on to the screen that is
        // shown.
        main.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        tap(row(lessons, 0), R.id.swBaixarVideos);
        tap(row(lessons, 0), R.id.swBaixarVideos);
        // The videos are queued one at a time: the second request appears only after the first
        // one's completion broadcast.
        Device.idleUntil(() -> downloads.getRequestCount() == 1);
        end(main, downloads, 0, DownloadManager.STATUS_SUCCESSFUL);
        Device.idleUntil(() -> downloads.getRequestCount() == 2);
        Set<String> handed = new TreeSet<>();
        for (long id = 0; id < 2; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            // Path segment 1 of each link is the video's number. The file is saved as that number
            // plus .mp4 in a Movies directory.
            String video = request.getUri().getPathSegments().get(1);
            assertEquals("https://files.courses.example/vimeo/" + video + "/video_360p.mp4", request.getUri().toString());
            assertEquals(video + ".mp4", request.getDestination().getLastPathSegment());
            assertEquals("Movies", request.getDestination().getPathSegments().get(request.getDestination().getPathSegments().size() - 2));
            // The TreeSet sorts the entries, so the comparison does not depend on which video was
            // queued first.
            handed.add(video + " " + request.getTitle());
        }
        assertEquals("[900001 Download Apresentação do curso, 900002 Download Variáveis na prática]", handed.toString());

        // The last download fails: no "finished" message.
        end(main, downloads, 1, DownloadManager.STATUS_FAILED);
        // When the last download fails, the "finished" message must not appear.
        assertFalse(Steps.shows(main.getWindow().getDecorView(), main.getString(R.string.text_msg_dwn_concluido)));
    }

    /** The device's DownloadManager ends a download: its status, then the broadcast with its id. */
    private static void end(MainActivity main, ShadowDownloadManager downloads, long id, int status) {
        // The status is set before the broadcast, so the app reads the final status when it
        // handles the download id. Device.idle then lets the receiver run.
        shadowOf(downloads.getRequest(id)).setStatus(status);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Device.idle();
    }
}
