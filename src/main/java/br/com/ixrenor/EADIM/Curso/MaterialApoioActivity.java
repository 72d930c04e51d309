/*
 * Shows one support-material document, either as a PDF rendered by PDFView (from app-private
 * storage or streamed over HTTP) or as a page in a WebView. It also offers download, print, copy
 * and share actions, which intent extras switch on. onCreate reads the extras, binds the views and
 * then loads the resource. When an idAttachment above zero is passed, the server is told on open
 * that the attachment started, and closing through the menu tells it the attachment ended before
 * the screen finishes. Downloads go through DownloadManager, and a receiver matches each
 * completion broadcast against the stored download id.
 */
package br.com.ixrenor.EADIM.Curso;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialApoioActivity extends AppCompatActivity {

    /**
     * title names the downloaded file, resource is the path or URL that is loaded and downloaded,
     * and otherData is the text used by the copy and share actions; otherData falls back to ""
     * when its extra is absent.
     */
    private String title, resource, otherData;

    /**
     * Each flag is read once from the intent extras in onCreate and is false when its extra is
     * absent; the four can* flags decide which menu items are shown.
     */
    private boolean isLocal, webviewLoad, canCopy, canPrint, canDownload, canShare;

    private PDFView pdfView;
    private ProgressBar progress;
    private WebView webView;

    /**
     * Server-side attachment id; it stays 0 when no extra is given, and then no start or end
     * request is sent.
     */
    private int idAttachment;

    /**
     * Id returned by DownloadManager.enqueue for the latest download; the receiver alerts only for
     * a broadcast carrying this id, so other apps' downloads are ignored.
     */
    private long downloadID;

    /**
     * Registered only when canDownload is true, and onDestroy unregisters it under the same test,
     * so canDownload must not change after onCreate.
     */
    private BroadcastReceiver onDownloadComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_apoio);

        idAttachment = 0;
        if(getIntent().getExtras().containsKey("idAttachment")){
            idAttachment = getIntent().getExtras().getInt("idAttachment");
        }
        // The start request is sent before the other extras are read; its reply arrives later
        // through the listener and only raises an alert on failure.
        if(idAttachment > 0){
            startAttachment();
        }

        if(getIntent().getExtras().containsKey("title")) {
            title = getIntent().getExtras().getString("title");
            getSupportActionBar().setTitle(getIntent().getExtras().getString("title"));
        }else{
            getSupportActionBar().setTitle("Material de apoio");
        }
        if(getIntent().getExtras().containsKey("isLocal")) {
            isLocal = getIntent().getExtras().getBoolean("isLocal");
        }else{
            isLocal = false;
        }
        if(getIntent().getExtras().containsKey("webviewLoad")) {
            webviewLoad = getIntent().getExtras().getBoolean("webviewLoad");
        }else{
            webviewLoad = false;
        }
        // Must run before loadFile below, which writes into pdfView and webView; webviewLoad is
        // already set here because it decides which of the two views is visible.
        loadObjectsView();
        if(getIntent().getExtras().containsKey("resource")) {
            resource = getIntent().getExtras().getString("resource");
            // loadFile branches on isLocal and webviewLoad, so both are read above this call.
            loadFile(getIntent().getExtras().getString("resource"));
        }

        if(getIntent().getExtras().containsKey("canDownload")){
            canDownload = getIntent().getExtras().getBoolean("canDownload");
            if(canDownload) {
                onDownloadComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A broadcast without an id yields -1, which differs from downloadID (0
                        // before any enqueue), so it shows no alert.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if(downloadID == id) {
                            AppGlobal.getInstance().showAlert(MaterialApoioActivity.this, "Download concluído!",
                                    getString(R.string.app_name), getString(R.string.text_ok));
                        }
                    }
                };
                registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }else{
            canDownload = false;
        }
        if(getIntent().getExtras().containsKey("canPrint")){
            canPrint = getIntent().getExtras().getBoolean("canPrint");
        }else{
            canPrint = false;
        }
        if(getIntent().getExtras().containsKey("canCopy")){
            canCopy = getIntent().getExtras().getBoolean("canCopy");
        }else{
            canCopy = false;
        }
        if(getIntent().getExtras().containsKey("canShare")){
            canShare = getIntent().getExtras().getBoolean("canShare");
        }else{
            canShare = false;
        }
        if(getIntent().getExtras().containsKey("otherData")){
            otherData = getIntent().getExtras().getString("otherData");
        }else{
            otherData = "";
        }
    }

    @Override
    protected void onDestroy() {
        if(canDownload) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is why this mirrors the condition used in onCreate.
            unregisterReceiver(onDownloadComplete);
        }
        super.onDestroy();
    }

    /**
     * Sends PUT attachments/{id}/start with an empty body; the listener only alerts when "success"
     * is not "true", and the activity stays open either way.
     */
    private void startAttachment(){
        new WebService(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                if(!json.getString("success").equals("true")){
                    AppGlobal.getInstance().showAlert(MaterialApoioActivity.this, "Não foi possível iniciar o arquivo corretamente.", getString(R.string.app_name), getString(R.string.text_ok));
                }
            }
        }, String.format("attachments/%d/start", idAttachment), "", "PUT", 0).execute();
    }

    /**
     * Sends PUT attachments/{id}/end and calls finish inside the reply, after any failure alert,
     * so the screen stays open until the server answers.
     */
    private void endAttachment(){
        new WebService(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                if(!json.getString("success").equals("true")){
                    AppGlobal.getInstance().showAlert(MaterialApoioActivity.this, "Não foi possível finalizar o arquivo corretamente.", getString(R.string.app_name), getString(R.string.text_ok));
                }
                finish();
            }
        }, String.format("attachments/%d/end", idAttachment), "", "PUT", 0).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_material, menu);
        if(!canDownload) {
            menu.findItem(R.id.menu_download).setVisible(false);
        }
        if(!canPrint){
            menu.findItem(R.id.menu_print).setVisible(false);
        }
        if(!canCopy){
            menu.findItem(R.id.menu_copy).setVisible(false);
        }
        if(!canShare){
            menu.findItem(R.id.menu_share).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_download: {
                downloadFile();
                break;
            }
            // With an attachment id, closing waits for the end request's reply to finish the
            // activity; without one it finishes at once.
            case R.id.menu_close:{
                if(idAttachment > 0){
                    endAttachment();
                }else{
                    finish();
                }
                break;
            }
            case R.id.menu_print:{
                print();
                break;
            }
            case R.id.menu_copy:{
                clipboard();
                break;
            }
            case R.id.menu_share:{
                share();
                break;
            }
        }
        // Returns true for every item, including ones that no case handles.
        return true;
    }

    /**
     * Wraps otherData in a fixed sentence and sends it as plain text through the system chooser;
     * the null argument gives the chooser no title.
     */
    private void share(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("Segue link do boleto: %s", otherData));
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * Places otherData on the primary clip under a fixed label, then confirms the copy with an
     * alert.
     */
    private void clipboard(){
        ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Linha digitável", otherData);
        clipboardManager.setPrimaryClip(clipData);
        AppGlobal.getInstance().showAlert(this, "Linha digitável copiada para a área de transferência!", getString(R.string.app_name), getString(R.string.text_ok));
    }

    /**
     * Prints whatever the WebView currently holds as an A4 job, so there is content only when the
     * resource was loaded with webviewLoad; the PDFView is not part of the job.
     */
    private void print(){
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        PrintJob printJob = printManager.print("Boleto", printAdapter, builder.build());
        if (!printJob.isCompleted()) {
            printJob.isFailed();
        }
    }

    private void loadObjectsView(){
        pdfView = findViewById(R.id.pdfView);
        progress = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);

        if(webviewLoad){
            webView.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
        }

    }

    /**
     * On API 23 and up the storage permission is checked at run time; if it is missing, it is
     * requested with code 1 and the download does not start in this call.
     */
    private void downloadFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                continueDownload();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            continueDownload();
        }
    }

    /**
     * Enqueues resource as a download into the public Downloads folder named title plus ".pdf"
     * (title "Aula 1" gives "Aula 1.pdf"), allowed on metered and roaming networks; with no title
     * extra the name becomes "null.pdf".
     */
    private void continueDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(resource))
                .setTitle(String.format("%s.pdf", title))
                .setDescription("Downloading...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, String.format("%s.pdf", title))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadID = downloadManager.enqueue(request);
    }

    /**
     * Takes one of three paths: a local file into PDFView, a URL into the WebView, or an HTTP
     * stream into PDFView.
     */
    private void loadFile(final String resource){
        if(isLocal) {
            // Only the last path segment is kept, so "a/b/doc.pdf" opens doc.pdf from the app's
            // private files directory and any folders are ignored.
            String[] spl = resource.split("/");
            String name = spl[spl.length - 1];
            File file = new File(getFilesDir(), name);
            pdfView.fromFile(file).load();
        }else{
            if(webviewLoad){
                webView.setWebChromeClient(new WebChromeClient());
                // JavaScript and zoom controls are set before loadUrl so that the page loads with
                // them enabled.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true );
                webView.loadUrl(resource);
            }else {
                // The connection is opened off the main thread, and the stream is handed back to
                // the UI thread, where PDFView reads it.
                new AsyncTask<Void, String, InputStream>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progress.setVisibility(View.VISIBLE);
                        progress.animate();
                    }

                    @Override
                    protected InputStream doInBackground(Void... voids) {
                        try {
                            URL url = new URL(resource);
                            HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
                            conexao.connect();
                            InputStream input = conexao.getInputStream();
                            return input;
                        } catch (FileNotFoundException e) {
                            publishProgress("FileNotFoundException: Arquivo não encontrado.");
                        } catch (MalformedURLException e) {
                            publishProgress("MalformedURLException: URL inválida.");
                        } catch (IOException e) {
                            publishProgress("IOException: URL inválida.");
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        super.onProgressUpdate(values);
                        // values[0] is the single message that doInBackground passed to
                        // publishProgress.
                        AppGlobal.getInstance().showAlert(MaterialApoioActivity.this, values[0], getString(R.string.app_name), getString(R.string.text_ok));
                    }

                    @Override
                    protected void onPostExecute(InputStream input) {
                        super.onPostExecute(input);
                        if (input != null) {
                            pdfView.fromStream(input)
                                    .onError(new OnErrorListener() {
                                        @Override
                                        public void onError(Throwable t) {
                                            AppGlobal.getInstance().showAlert(MaterialApoioActivity.this, "Erro ao abrir o documento.", getString(R.string.app_name), getString(R.string.text_ok));
                                        }
                                    })
                                    .load();
                        }

                        // The progress bar is hidden whether or not a stream arrived; PDF parsing
                        // errors come later through the onError listener.
                        progress.setVisibility(View.GONE);
                    }
                }.execute();
            }
        }
    }
}
