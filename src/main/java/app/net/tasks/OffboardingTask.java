/*
 * Sends a registration's JSON as a POST to the offboarding endpoint under the URL held in the
 * registration's agent name. On HTTP 200 it polls the returned job through OffboardingJobClient
 * once per second until the job reports Success or Failed, or the retry limit passes. During
 * polling it publishes progress, then tops progress up to 100 in steps of 3. Finally it maps the
 * HTTP status, or the internal codes 5 and 10, to a ResponseStatus. The fields running, retries
 * and progress carry the polling state, and doInBackground only delegates to runOffboarding.
 */
package app.net.tasks;

import app.motor.AgentRegistration;

import android.os.AsyncTask;

import app.network.HttpResponseReader;
import app.network.OffboardingJobClient;
import app.network.ResponseStatus;
import app.network.SslHelper;

import org.json.simple.JSONObject;

import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Takes AgentRegistration input, publishes Integer progress percentages and yields a
 * ResponseStatus; only the first registration passed in is used.
 */
public abstract class OffboardingTask extends AsyncTask<AgentRegistration, Integer, ResponseStatus> {

    private static final String TAG = "b";
    /**
     * Milliseconds slept between job polls; together with OFFBOARDING_TIMEOUT it gives the retry
     * limit 30000 / 1000 = 30.
     */
    public static final int OFFBOARDING_CHECK_INTERVAL = 1000;
    /**
     * Total polling budget in milliseconds; only ever used divided by OFFBOARDING_CHECK_INTERVAL.
     */
    public static final int OFFBOARDING_TIMEOUT = 30000;
    /**
     * 30000 ms, the same value the connection below sets as its read and connect timeouts through
     * the literal 3.0E4.
     */
    private static final long READ_WRITE_TIMEOUT = 30000;

    /**
     * Poll-loop flag: set true before polling and cleared by Success, Failed or reaching the retry
     * limit.
     */
    private boolean running = false;
    /**
     * Counts polls that did not finish the job; starts at 0 and is only ever incremented.
     */
    private int retries = 0;
    /**
     * Last published percentage: 3 per retry, so 30 retries reach 90, after which the top-up loop
     * carries it to 100.
     */
    private int progress = 0;



    /**
     * Offboard the agent in a separate Thread
     * @param registrations the registration data
     * @return result of the action
     */
    protected ResponseStatus runOffboarding(AgentRegistration... registrations) {
        // Every switch branch below overwrites this, so it never reaches a caller unchanged.
        ResponseStatus result = ResponseStatus.WRONG_URL;
        HttpsURLConnection httpUrlConnection;
        PrintWriter out = null;

        // An empty argument array throws ArrayIndexOutOfBoundsException here, which no catch below
        // handles.
        AgentRegistration msRegistration = registrations[0];

        // A null registration skips everything and falls through to the final ERROR.
        if(msRegistration != null) {
            try {
                URL url;
                OutputStream os = null;

                try {
                    // The agent name must be an absolute https URL base, because the API path is
                    // appended to it verbatim.
                    url = new URL(msRegistration.getAgentName() + "/registration/api/offboardingJob");

                    // An http URL yields a connection that is not HttpsURLConnection, so this cast
                    // throws ClassCastException, which is not caught.
                    httpUrlConnection = (HttpsURLConnection) url.openConnection();

                    SslHelper.createSslContext((HttpsURLConnection) httpUrlConnection);

                    // 3.0E4 truncates to 30000 ms for both the read and the connect timeout.
                    httpUrlConnection.setReadTimeout((int) 3.0E4);
                    httpUrlConnection.setConnectTimeout( (int) 3.0E4);
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setUseCaches(false);
                    httpUrlConnection.setInstanceFollowRedirects(true);

                    String host = msRegistration.getAgentName();
                    if(host.startsWith("https://")) {
                        host = host.substring(8);
                    }
                    if(host.indexOf("/") > -1) {
                        host = host.substring(0, host.indexOf("/"));
                    }
                    ((HttpsURLConnection)httpUrlConnection).setRequestMethod("POST");
                    httpUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                    httpUrlConnection.setRequestProperty("Host", host);
                    httpUrlConnection.setRequestProperty("Accept", "application/json");
                    httpUrlConnection.setRequestProperty("Accept-Language", "de,en-US;q=0.7,en;q=0.3");
                    httpUrlConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpUrlConnection.setRequestProperty("Content-Type", "application/json-patch+json; charset=utf-8");
                    httpUrlConnection.setRequestProperty("Connection", "keep-alive");
                    httpUrlConnection.setRequestProperty("DNT", "1");
                    httpUrlConnection.setRequestProperty("Pragma", "no-cache");
                    httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                    // The agent description is sent as the cookie and the agent notes as the XSRF
                    // token; a null note turns into the text "null" through the string
                    // concatenation.
                    httpUrlConnection.setRequestProperty("Cookie", msRegistration.getAgentDescription());
                    httpUrlConnection.setRequestProperty("X-XSRF-TOKEN", msRegistration.getAgentNotes() + "");

                    String httpBody = msRegistration.toJson();

                    // The declared length counts UTF-8 bytes, not characters, so a two-byte
                    // character such as "ä" adds 2; it must equal the bytes actually written.
                    httpUrlConnection.setFixedLengthStreamingMode(httpBody.getBytes("UTF-8").length);

                    try {
                        // Closing the PrintWriter flushes the body into the stream; without the
                        // close the fixed-length body would stay incomplete.
                        os = httpUrlConnection.getOutputStream();
                        out = new PrintWriter(os);
                        out.write(httpBody);
                        out.close();
                        os.close();
                    } catch(Exception e) {
                        // write errors are ignored, the response is still evaluated below
                    } finally {
                        // Repeats the closes so the streams are released even when the write
                        // throws midway.
                        if (out != null) try {
                            out.close();
                        } catch(Exception e) {}
                        if (os != null) try {
                            os.close();
                        } catch(Exception e) {}
                    }
                    // Blocks until the server answers and gives the status that decides between
                    // polling and direct mapping.
                    int responseCode = ((HttpsURLConnection)httpUrlConnection).getResponseCode();

                    // fetch the repsponse body
                    String responseBody = HttpResponseReader.readResponse((HttpsURLConnection) httpUrlConnection).replaceAll("\"unit\":null", "\"unit\":\"\"");
                    // The error body is only parsed in the 426 branch, for its "reason" field.
                    String errorResponse = HttpResponseReader.readErrorResponse((HttpsURLConnection) httpUrlConnection);

                    // Responsecode 200 means that we'll get back a job that we can use to check the result
                    OffboardingJobClient offboardingJobClient = null;
                    // Holds the latest polled job; stays null until the first fetch.
                    OffboardingJobClient.OffboardingJob job = null;
                    if(responseCode == 200) {
                        // Built from the 200 response body, which describes the job to poll.
                        offboardingJobClient = new OffboardingJobClient(responseBody);


                        // Check the offboarding job status continuously until it says
                        // success or until we hit the maximum number of retries
                        running = true;
                        while (running) {
                            // Polls with the same agent name, cookie and token used for the POST;
                            // a null result counts as an unfinished poll.
                            job = offboardingJobClient.fetchJob(msRegistration.getAgentName(),
                                    msRegistration.getAgentDescription(),
                                    msRegistration.getAgentNotes());
                            if (job != null) {
                                if (job.status.equals("Success")) {
                                    // Success ends the loop and leaves responseCode at 200.
                                    running = false;
                                    continue;
                                }
                                // Failed maps to the internal code 5, which has no case below and
                                // ends as ERROR.
                                if (job.status.equals("Failed")) {
                                    running = false;
                                    responseCode = 5;
                                    continue;
                                }
                            }
                            // The limit is checked before incrementing. Retries 0 to 29 each sleep
                            // once, so the 31st unfinished poll, seen with retries at 30, sets
                            // code 10 (TIMEOUT) after about 30 s.
                            if (retries >= (OFFBOARDING_TIMEOUT / OFFBOARDING_CHECK_INTERVAL)) {
                                running = false;
                                responseCode = 10;
                            } else {
                                // Pre-increment: the first retry publishes 3, the thirtieth
                                // publishes 90.
                                progress = ++retries * 3;
                                publishProgress(progress);
                                // An interrupt during this sleep ends the task as ERROR through
                                // the outer catch.
                                Thread.sleep(OFFBOARDING_CHECK_INTERVAL);
                            }
                        }
                    }
                    // Runs on every path, including non-200 responses where progress is still 0.
                    // From 90 it publishes 93, 96, 99 and then 100. From 0 it takes 34 steps of 50
                    // ms.
                    while(progress < 100) {

                        Thread.sleep(50);
                        if(progress + 3 < 100) {
                            publishProgress(progress += 3);
                        } else {
                            publishProgress(progress = 100);
                        }

                    }

                    // Codes 10 and 5 are internal results of the poll loop; any other value is the
                    // HTTP status, and unlisted ones fall to ERROR.
                    switch(responseCode) {
                        case 10: result = ResponseStatus.TIMEOUT; break;
                        case 200:
                        case 204: result = ResponseStatus.FINISHED; break;
                        case 400: result = ResponseStatus.API_ERROR; break;
                        case 401: result = ResponseStatus.NOT_AUTHORIZED; break;
                        case 402: result = ResponseStatus.QUOTA_EXCEEDED; break;
                        case 403: result = ResponseStatus.NO_RIGHTS; break;
                        case 404: result = ResponseStatus.NOT_FOUND; break;
                        case 405: result = ResponseStatus.ALREADY_DEFINED; break;
                        case 406: result = ResponseStatus.NOT_ACCEPTABLE; break;
                        case 409: result = ResponseStatus.SOME_RESULT_PROPERTIES_NOT_SUPPROTED; break;
                        case 412: result = ResponseStatus.MOTOR_CREATED_BY_OTHER_TENANT; break;
                        case 423: result = ResponseStatus.SHARING_ASSET; break;
                        case 426:
                            // The 426 error body is parsed as a JSON object; "FIRMWARE" asks for a
                            // firmware update, any other reason for an app update, and a missing
                            // reason gives ERROR.
                            Object jsonObject = new JSONParser().parse(errorResponse);
                            String reason = (String) ((JSONObject) jsonObject).get("reason");
                            if(reason == null) {
                                result = ResponseStatus.ERROR;
                                break;
                            }
                            if(reason.equals("FIRMWARE")) {
                                result = ResponseStatus.UPDATE_FW;
                            } else {
                                result = ResponseStatus.UPDATE_APP;
                            }
                            break;
                        default: result = ResponseStatus.ERROR; break;
                    }
                    return result;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return ResponseStatus.WRONG_URL;
                } catch (IOException | ParseException e) {
                    e.printStackTrace();
                    return ResponseStatus.ERROR;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return ResponseStatus.ERROR;
            }
        }
        // Reached only when the first registration is null.
        return ResponseStatus.ERROR;
    }

    @Override
    protected ResponseStatus doInBackground(AgentRegistration... registrations) {
        // Runs on the AsyncTask worker thread, so the blocking network calls and sleeps stay off
        // the UI thread.
        return runOffboarding(registrations);
    }

}
