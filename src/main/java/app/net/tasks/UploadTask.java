/*
 * Uploads files as a multipart/form-data POST to the URL of the first CloudConnection. The body
 * has one text part, "agentAssetId", carrying the connection's key, then one "images" part per
 * file from getEntries, copied raw from disk. The HTTP status is then mapped to a ResponseStatus.
 * FINISHED carries the response body as its message, 417 and 422 carry the error body as details,
 * and 426 chooses between a firmware and an app update. After the switch, any 5xx status overrides
 * the result with INTERNAL_SERVER_ERROR and the code as its message. doInBackground runs the
 * upload on the AsyncTask worker thread.
 */
package app.net.tasks;

import app.motor.CloudConnection;

import android.os.AsyncTask;

import app.network.HttpResponseReader;
import app.network.ResponseStatus;
import app.network.SslHelper;

import org.json.simple.JSONObject;

import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class to asynchronously upload images to a cloud server
 */
public abstract class UploadTask extends AsyncTask<CloudConnection, String, ResponseStatus> {

    private static final String TAG = "a";

    /**
     * Upload a number of images to the cloud service
     * @param connectionsConfigs the connections to the server
     * @return result of the action
     */
    protected ResponseStatus upload(CloudConnection... connectionsConfigs) {
        // Used for the writer's encoding and declared in the text part's Content-Type.
        String charset = "UTF-8";
        // Stays ERROR for a null or invalid connection, and for any status that neither the switch
        // nor the 5xx check handles, such as 429.
        ResponseStatus result = ResponseStatus.ERROR;
        // The boundary separates the parts and must not occur inside any part's content; it is the
        // current time in milliseconds, in hex.
        String boundary = Long.toHexString(System.currentTimeMillis());
        String CRLF = "\r\n"; // Line separator required by multipart/form-data.

        // Only the first connection is used; an empty array throws ArrayIndexOutOfBoundsException.
        CloudConnection connectionsConfig = connectionsConfigs[0];
        if (connectionsConfig == null) {
            return result;
        }

        if(connectionsConfig.isValid()) {
            URLConnection urlConnection;
            PrintWriter out = null;
            try {
                URL url;
                OutputStream os = null;

                url = new URL(connectionsConfig.getUrl());

                urlConnection = url.openConnection();

                // A non-https URL makes this cast throw ClassCastException, which is not among the
                // caught exceptions.
                SslHelper.createSslContext((HttpsURLConnection) urlConnection);

                // The connection's version is sent as the cookie and its certificate as the XSRF
                // token; a null certificate becomes the text "null".
                urlConnection.setRequestProperty("Cookie", connectionsConfig.getVersion());
                urlConnection.setRequestProperty("X-XSRF-TOKEN", connectionsConfig.getCertificate() + "");

                ((HttpsURLConnection)urlConnection).setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                urlConnection.setRequestProperty("Host", connectionsConfig.getHost());
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Accept-Language", "de,en-US;q=0.7,en;q=0.3");
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                // Must use the same boundary string that is written between the parts below.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                urlConnection.setRequestProperty("Connection", "keep-alive");
                urlConnection.setRequestProperty("DNT", "1");
                urlConnection.setRequestProperty("Pragma", "no-cache");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");

                urlConnection.setDoOutput(true); // Triggers POST method
                urlConnection.setDoInput(true);
                // Only a read timeout is set, so connecting uses the connection's default timeout.
                urlConnection.setReadTimeout(30000);

                try  {
                    os = urlConnection.getOutputStream();
                    // Auto-flush only reacts to println, printf and format, not to append, so each
                    // step flushes by hand.
                    out = new PrintWriter(new OutputStreamWriter(os, charset), true);

                    // Text part layout: delimiter, headers, an empty line, the key, then CRLF.
                    out.append("--" + boundary).append(CRLF);
                    out.append("Content-Disposition: form-data; name=\"agentAssetId\"").append(CRLF);
                    out.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    out.append(CRLF).append(connectionsConfig.getKey()).append(CRLF).flush();

                    // Unchecked cast: getEntries must hold only File objects, or the loop throws
                    // ClassCastException, which is then caught as a write failure.
                    for (File file : (List<File>) connectionsConfig.getEntries()) {
                        out.append("--" + boundary).append(CRLF);
                        out.append("Content-Disposition: form-data; name=\"images\"; filename=\"" + file.getName() + "\"").append(CRLF);
                        out.append("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName())).append(CRLF);
                        out.append("Content-Transfer-Encoding: binary").append(CRLF);
                        // The writer is flushed before the raw bytes go to os; otherwise buffered
                        // header text would land after the file content.
                        out.append(CRLF).flush();
                        // Writes file bytes straight to the underlying stream, bypassing the
                        // writer's character encoding.
                        Files.copy(file.toPath(), os);
                        os.flush();
                        out.append(CRLF).flush(); // CRLF is important! It indicates end of binary boundary.
                    }

                    // The trailing "--" marks the closing delimiter that ends the multipart body.
                    out.append("--" + boundary + "--").append(CRLF).flush();
                    out.close();
                    os.close();
                } catch(Exception e) {
                    // a failed write ends the upload with an error
                    e.printStackTrace();
                    // A failed write returns ERROR without reading a response; the finally block
                    // still closes both streams.
                    return ResponseStatus.ERROR;
                } finally {
                    if (out != null) try { out.close(); } catch(Exception e) {}
                    if (os != null) try { os.close(); } catch(Exception e) {}
                }

                // Check the response and return
                Object jsonObject;
                // Blocks until the server responds after the body has been sent.
                int responseCode = ((HttpsURLConnection)urlConnection).getResponseCode();
                String responseBody = HttpResponseReader.readResponse((HttpsURLConnection)urlConnection);
                String errorResponse = HttpResponseReader.readErrorResponse((HttpsURLConnection) urlConnection);

                switch(responseCode) {
                    case 200:
                    case 204:
                        // A 200 or 204 whose body is an HTML page counts as ERROR rather than a
                        // finished upload.
                        if(responseBody.startsWith("<!DOCTYPE html>")) {
                            result = ResponseStatus.ERROR;
                        } else {
                            result = ResponseStatus.FINISHED;
                            result.message = responseBody;
                        }
                        break;
                    case 400: result = ResponseStatus.API_ERROR; break;
                    case 401: result = ResponseStatus.NOT_AUTHORIZED; break;
                    case 402: result = ResponseStatus.QUOTA_EXCEEDED; break;
                    case 403: result = ResponseStatus.NO_RIGHTS; break;
                    case 404: result = ResponseStatus.NOT_FOUND; break;
                    case 405: result = ResponseStatus.ALREADY_DEFINED; break;
                    case 406: result = ResponseStatus.NOT_ACCEPTABLE; break;
                    case 409: result = ResponseStatus.SOME_RESULT_PROPERTIES_NOT_SUPPROTED; break;
                    case 412: result = ResponseStatus.MOTOR_CREATED_BY_OTHER_TENANT; break;
                    // 417 and 422 pass the server's error body along as details.
                    case 417: result = ResponseStatus.CREATION_FAILED; result.details = errorResponse; break;
                    case 422: result = ResponseStatus.PLAUSICHECK_FAILED; result.details = errorResponse; break;
                    // Same reason handling as for offboarding: "FIRMWARE" gives UPDATE_FW, any
                    // other reason UPDATE_APP, and a missing reason returns ERROR at once.
                    case 426:
                        jsonObject = new JSONParser().parse(errorResponse);
                        String reason = (String) ((JSONObject) jsonObject).get("reason");
                        if(reason == null) {
                            result = ResponseStatus.ERROR;
                            return result;
                        }
                        if(reason.equals("FIRMWARE")) {
                            result = ResponseStatus.UPDATE_FW;
                        } else {
                            result = ResponseStatus.UPDATE_APP;
                        }
                        break;
                }
                // Applied after the switch. For example, 503 becomes INTERNAL_SERVER_ERROR with
                // the message "503".
                if(responseCode >= 500 && responseCode < 600) {
                    result = ResponseStatus.INTERNAL_SERVER_ERROR;
                    result.message = "" + responseCode;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return ResponseStatus.WRONG_URL;
            } catch (IOException | ParseException e) {
                e.printStackTrace();
                return ResponseStatus.ERROR;
            }
        } else {
            return result;
        }


        return result;
    }

    @Override
    protected ResponseStatus doInBackground(CloudConnection... connectionsConfigs) {
        // Called on the worker thread, keeping the blocking upload off the UI thread.
        return upload(connectionsConfigs);
    }
}
