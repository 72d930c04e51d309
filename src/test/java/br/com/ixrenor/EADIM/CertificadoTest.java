/*
 * Follows a logged-in user from the Cursos menu to a finished course's certificate. Tapping the
 * certificate must start an activity whose "resource" extra is the certificate link carrying the
 * session token from AppGlobal, and MaterialApoioActivity must render that PDF. The download menu
 * item is tapped twice: without WRITE_EXTERNAL_STORAGE it only requests the permission, and once
 * the permission is granted it queues one DownloadManager request. Two completion broadcasts then
 * show which download id raises the alert.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.CursoFragment;
import br.com.ixrenor.EADIM.Curso.MaterialApoioActivity;

/** Job 9: the certificate of a finished course. */
@RunWith(RobolectricTestRunner.class)
public class CertificadoTest {

    @Test
    public void theCertificateOpensWithTheTokenAndBaixarQueuesItInDownloads() {
        MainActivity main = Steps.logIn("52998224725", "joao2024");
        Steps.menu(main, 1);
        ListView courses = Steps.shown(main, CursoFragment.class).getView().findViewById(R.id.listView);
        // Only the first course in this account's list offers a certificate; the second row keeps
        // rlCertificado hidden.
        assertEquals(View.GONE, Steps.row(courses, 1).findViewById(R.id.rlCertificado).getVisibility());
        Steps.row(courses, 0).findViewById(R.id.rlCertificado).performClick();
        String url = "https://api.cursos.example/certificates/101/view?access-token=" + AppGlobal.getInstance().getToken();
        assertEquals(url, shadowOf(main).peekNextStartedActivity().getStringExtra("resource"));
        MaterialApoioActivity viewer = Device.startNext(main, MaterialApoioActivity.class);
        PDFView pdf = viewer.findViewById(R.id.pdfView);
        // The PDF loads asynchronously, so the looper is run until one page is counted;
        // Device.idleUntil fails the test after 20 seconds.
        Device.idleUntil(() -> pdf.getPageCount() == 1);

        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(viewer).clickMenuItem(R.id.menu_download);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        // No request may be queued while the permission is still missing.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.menu_download);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        String file = "Certificado Fundamentos de Programação.pdf";
        assertEquals(url, request.getUri().toString());
        assertEquals(file, request.getTitle().toString());
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The request's title and its file name in the public Downloads directory are both
        // "Certificado " followed by the course title.
        assertEquals(new File(downloadsDir, file).getPath(), request.getDestination().getPath());

        // DownloadManager tells every app when any download completes: only this one is announced.
        viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // The looper is run so that any receiver has handled id 7 before the test checks that no
        // dialog appeared.
        Device.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Steps.assertAlert("Download concluído!");
    }
}
