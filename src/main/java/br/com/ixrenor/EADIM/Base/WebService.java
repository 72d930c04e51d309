/*
 * Runs one JSON HTTPS request on an AsyncTask and hands the result to WebServiceListener on the
 * main thread, together with the url and tag. accessWS builds the address, sends the body and
 * reads the reply as text. doInBackground turns that text into the json field and adds a "success"
 * string of "true" or "false". Connection and parsing errors become the same shape, with a
 * "message" text. onPostExecute passes only the json field to the listener, not the returned
 * string.
 */
package br.com.ixrenor.EADIM.Base;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService extends AsyncTask<Void, Void, String> {

    public interface WebServiceListener {
        void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException;
    }

    private WebServiceListener listener;
    private String url;
    private String param;
    private String method;
    private int tag;

    /**
     * Filled in doInBackground on every path that reaches a parsed or fallback object, and
     * delivered to the listener in onPostExecute.
     */
    private JSONObject json = null;

    public WebService(WebServiceListener listener, String url, String param, String method, int tag) {
        this.listener = listener;
        this.url = url;
        this.param = param;
        this.method = method;
        this.tag = tag;
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {
            String result = accessWS();

            // An empty reply, such as an error status without a body, becomes a failure object
            // with a "message".
            if (result.equals("")) {
                result = "{\"success\":\"false\",\"message\":\"Erro ao preparar dados\"}";
            }

            // A top-level array is wrapped, so [1,2] becomes {"data":[1,2],"success":"true"}.
            if (result.startsWith("["))
                json = new JSONObject();
            else
                json = new JSONObject(result);

            if (result.startsWith("["))
                json.put("data", new JSONArray(result));

            // The presence of "error" or "message" alone marks failure, whatever the HTTP status
            // was; for example, a 200 reply of {"message":"ok"} gets "success":"false".
            if (!json.has("error") && !json.has("message"))
                json.put("success", "true");
            else
                json.put("success", "false");

            // Any reply carrying access_token updates the token used in later requests.
            if (json.has("access_token")) {
                String token = json.getString("access_token");
                AppGlobal.getInstance().setToken(token);
            }
            // The string returned here is ignored by onPostExecute, which reads the json field.
            return result;

        } catch (IOException e) {
            e.printStackTrace();

            String jsonString;
            // A timeout or an unresolved host gets a fixed offline message; any other IOException
            // gets its own text, quoted into valid JSON.
            if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                jsonString =
                        "{\"success\":\"false\",\"message\":\"Mundo IM não esta disponível sem internet.\\n\\nPor favor conecte a internet e tente novamente\"}";
            }
            else {
                jsonString =
                        String.format(
                                "{\"success\":\"false\",\"message\":%s}",
                                JSONObject.quote("Erro de conexão desconhecido. " + e.getMessage()));
            }

            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON gets a "message" that includes the parser's text.
            e.printStackTrace();

            String jsonString = String.format("{\"success\":\"false\",\"message\":%s}",
                    JSONObject.quote("Erro ao preparar dados. " + e.getMessage()));

            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // The error paths return null, but the listener still receives the json built in the catch
        // block.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String accessWS() throws IOException {
        InputStream in = null;
        HttpsURLConnection urlConnection = null;
        Integer responseCode = null;
        try {
            URL requestUrl;

            if (url.toLowerCase().contains("http"))
                requestUrl = new URL(url);
            else {
                String params = "";
                // For GET, param is appended directly after the token value, so it has to start
                // with "&" to form separate parameters; for other methods it goes in the body.
                if (method.equalsIgnoreCase("GET"))
                    params = param;

                if (AppGlobal.getInstance().getModoStage())
                    requestUrl = new URL(String.format("https://staging.api.courses.example/api/v1/%s?access-token=%s%s",
                            url, AppGlobal.getInstance().getToken(), params));
                else
                    requestUrl = new URL(String.format("https://api.courses.example/api/v1/%s?access-token=%s%s",
                            url, AppGlobal.getInstance().getToken(), params));
            }

            SSLContext sslcontext;
            try {
                sslcontext = SSLContext.getInstance("TLSv1.2");
                sslcontext.init(null, null, null);
                sslcontext.createSSLEngine();
            } catch (Exception e) {
                e.printStackTrace();
            }

            urlConnection = (HttpsURLConnection) requestUrl.openConnection();

            // Reads time out after 20 s and connects after 50 s; either raises
            // SocketTimeoutException, which doInBackground turns into the offline message.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(50000);
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Connection", "close");

            if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
            }

            // A body is written only when param is non-empty and the method is not GET.
            // Content-Length is the byte count, so "ã" counts 2 in UTF-8.
            if (!param.equals("") && !method.equalsIgnoreCase("GET")) {
                byte[] data;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    data = param.getBytes(StandardCharsets.UTF_8);
                }
                else {
                    data = param.getBytes();
                }

                int postDataLength = data.length;
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);

                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(data);
                }
            }

            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();

            // A non-200 version check and any 401 return fixed failure JSON without reading the
            // body; the 401 check applies to every url.
            if (url.contains("version/check") && responseCode != 200) {
                return "{\"success\":\"false\",\"message\":\"Versão do aplicativo inválida para uso. Por favor atualize o aplicativo.\",\"errorFromLogin\":\"true\"}";
            }
            else if (responseCode == 401) {
                return "{\"success\":\"false\",\"message\":\"Usuário ou senha inválido\",\"errorFromLogin\":\"true\"}";
            }

            else if (responseCode != 200) {
                // Below 400 (201, 204) the body is on the input stream; an error without a body
                // has no error stream and reads as an empty reply.
                in = responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                if (in == null)
                    return "";

                // Lines are joined without their line breaks, which does not affect JSON parsing.
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(in, "UTF-8"), 1024 * 10);

                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            }
            else {

                in = urlConnection.getInputStream();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(in, "UTF-8"), 1024 * 10);

                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            }
        }
        finally {
            // The stream and the connection are released on every path, including early returns
            // and exceptions.
            if (in != null)
                in.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The listener is optional; its JSONException is only logged.
            if (listener != null)
                listener.onWebServiceReturn(json, url, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
