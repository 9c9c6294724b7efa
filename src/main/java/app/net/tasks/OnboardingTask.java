/*
 * Runs one asset onboarding on an AsyncTask background thread. It POSTs the registration's JSON to
 * the onboardingJob path under the base URL returned by getSerialNumber. On HTTP 200 it then polls
 * OnboardingJobClient once per second until the job reports Success or Failed, or 30 polls pass.
 * Progress is published while polling and then stepped up to 100 before the result is chosen. One
 * switch maps the final HTTP status, or the internal codes 5 (job failed) and 10 (polling
 * timeout), onto a ResponseStatus, and attaches the configuration ID on success.
 */
package app.net.tasks;

import app.motor.AssetRegistration;

import android.os.AsyncTask;
import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

import app.network.HttpResponseReader;
import app.network.OnboardingJobClient;
import app.network.ResponseStatus;
import app.network.SslHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class OnboardingTask extends AsyncTask<AssetRegistration, Integer, ResponseStatus>
{
    /**
     * Shared by the polling loop, which sets it to three times the poll count, and the closing
     * ramp, which carries it on to 100.
     */
    private int progress;

    public static final int ONBOARDING_CHECK_INTERVAL = 1000; // Millisekunden
    public static final int ONBOARDING_TIMEOUT = 30000; // Millisekunden
    private static final String TAG = "c";
    /**
     * Set true only once the POST answers 200. It drops to false on Success, on Failed or at the
     * timeout.
     */
    private boolean polling = false;
    /**
     * Counts sleeps between polls. The loop stops once it reaches ONBOARDING_TIMEOUT /
     * ONBOARDING_CHECK_INTERVAL, which is 30000 / 1000 = 30.
     */
    private int pollCount = 0;
    /**
     * Used as both the connect and the read timeout. It is a long, so it is cast to int where the
     * connection needs it.
     */
    private final static long READ_WRITE_TIMEOUT = 30000;

    protected ResponseStatus runOnboarding(AssetRegistration... parameters)
    {
        ResponseStatus outcome = ResponseStatus.WRONG_URL;
        AssetRegistration motor = parameters[0];

        // A null registration skips all network work and yields ERROR.
        if ( motor != null )
        {
            String body = "";
            URL url;
            HttpsURLConnection httpConnection = null;
            int code;
            OnboardingJobClient client;
            OnboardingJobClient.OnboardingJob job = null;
            String res;
            String resError;

            try
            {
                // The serial number value serves as the server base URL. The endpoint path is
                // appended to it directly, so it must include the scheme.
                String serialNumber = motor.getSerialNumber();
                Log.i(TAG, "using URL: " + serialNumber + "/registration/api/onboardingJob");
                Log.i(TAG, "on Server " + serialNumber);
                url = new URL(serialNumber + "/registration/api/onboardingJob");
                // create connection
                httpConnection = (HttpsURLConnection) url.openConnection();
                // SSL setup for the connection
                SslHelper.createSslContext(httpConnection);
                httpConnection.setReadTimeout((int) READ_WRITE_TIMEOUT);
                httpConnection.setConnectTimeout((int) READ_WRITE_TIMEOUT);
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setUseCaches(false);
                httpConnection.setInstanceFollowRedirects(true);

                String hostname = serialNumber;
                if ( hostname.startsWith("https://") )
                    hostname = hostname.substring(8);
                if ( hostname.indexOf("/") > -1 )
                    hostname = hostname.substring(0, hostname.indexOf("/"));

                // Configuring the POST
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                httpConnection.setRequestProperty("Host", hostname);
                httpConnection.setRequestProperty("Accept", "application/json");
                httpConnection.setRequestProperty("Accept-Language", "de,en-US;q=0.7,en;q=0.3");
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
                httpConnection.setRequestProperty("Content-Type", "application/json-patch+json; charset=utf-8");
                httpConnection.setRequestProperty("Connection", "keep-alive");
                httpConnection.setRequestProperty("DNT", "1");
                httpConnection.setRequestProperty("Pragma", "no-cache");
                httpConnection.setRequestProperty("Cache-Control", "no-cache");
                // The asset reference is sent as the Cookie header and the comment as the
                // X-XSRF-TOKEN. The same three values are passed again to fetchJob while polling.
                httpConnection.setRequestProperty("Cookie", motor.getAssetReference());
                httpConnection.setRequestProperty("X-XSRF-TOKEN", "" + motor.getComment());
                // the body or json part

                Log.i(TAG, "Twin: " + motor.getMotor().toString());

                body = motor.toJson();

                Log.i(TAG, "App-Server: " + httpConnection);
                Log.i(TAG, "Send body: " + body);

                // Fixed-length streaming needs the exact byte count before getOutputStream is
                // called. The count is taken from the UTF-8 encoding of the body.
                httpConnection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
                // Send the POST.
                PrintWriter pw = null;
                OutputStream os = null;
                // Failures while writing the body are swallowed here. Execution still continues to
                // getResponseCode.
                try
                {
                    os = httpConnection.getOutputStream();
                    pw = new PrintWriter(os);
                    pw.write(body);
                    pw.close();
                    os.close();
                }
                catch ( Exception e )
                {
                }
                finally
                {
                    // The closes in the finally block cover the case where write threw before the
                    // explicit closes ran. A second close on an already closed stream is harmless.
                    if ( pw != null )
                        try
                        { pw.close(); }
                        catch ( Exception e1 )
                        {
                        }
                    if ( os != null )
                        try
                        { os.close(); }
                        catch ( Exception e1 )
                        {
                        }
                }
                code = httpConnection.getResponseCode();
                Log.i(TAG, "Response Code: " + code);
                // read our properties from the webserver response:
                res = HttpResponseReader.readResponse(httpConnection);
                // A null unit becomes an empty string before the text is handed to
                // OnboardingJobClient.
                res = res.replaceAll("\"unit\":null", "\"unit\":\"\"");
                // Both the normal and the error stream are read for every response. Only the error
                // text is parsed later, and only for status 426.
                resError = HttpResponseReader.readErrorResponse(httpConnection);
                Log.i(TAG, "Content: " + res);
                Log.i(TAG, "Error Content: " + resError);

                String configID = null;
                // Only 200 starts polling. A 204 skips it and reaches FINISHED with configID still
                // null.
                if ( code == 200 )
                {
                    // Run onboarding
                    client = new OnboardingJobClient(res);
                    polling = true;

                    while ( polling )
                    {
                        // Each pass fetches the job state again. A null job counts as still
                        // pending and uses up one poll.
                        job = client.fetchJob(motor.getSerialNumber(), motor.getAssetReference(), motor.getComment());
                        if ( job != null )
                        {
                            if ( job.status.equals("Success") )
                            {
                                Log.i(TAG, "setting body: " + client.getConfigurationId());
                                configID = client.getConfigurationId();
                                polling = false;
                            }
                        }
                        // Failed replaces the HTTP code with 5. The switch has no case for 5, so
                        // it falls to default and gives ERROR.
                        if ( (job != null) && job.status.equals("Failed") )
                        {
                            polling = false;
                            code = 5;
                        }
                        else if ( polling )
                        { // give up after ONBOARDING_TIMEOUT
                            // After 30 pending polls the code becomes 10, which the switch maps to
                            // TIMEOUT. Pending here means null, or any status other than Success
                            // or Failed.
                            if ( pollCount >= ONBOARDING_TIMEOUT / ONBOARDING_CHECK_INTERVAL )
                            {
                                polling = false;
                                code = 10;
                            }
                            else
                            {
                                pollCount++;
                                // Each poll adds 3, so progress reaches at most 90 before the
                                // timeout ends polling.
                                progress = pollCount * 3;
                                this.publishProgress(progress); // 0..100
                                // The one-second sleep between polls sets the real timeout to
                                // about 30 seconds plus the time the fetch calls take.
                                Thread.sleep(ONBOARDING_CHECK_INTERVAL);
                            }
                        }
                    }

                    Log.i(TAG, "Onboarding stopped, reason: " + ", status: " + (job != null ? job.status : null));
                }

                // The ramp runs for every status code, so progress reaches 100 before the result
                // is mapped. From 90 it publishes 93, 96, 99 and then 100. From 0, when polling
                // never ran, it takes 34 steps of 50 ms.
                while ( progress < 100 )
                {
                    Thread.sleep(50);
                    if ( progress + 3 >= 100 )
                    {
                        progress = 100;
                        this.publishProgress(progress);
                    }
                    else
                    {
                        progress = progress + 3;
                        this.publishProgress(progress);
                    }
                }

                // we need to analyze the response...
                switch ( code )
                {
                    // The code is still 200 here only if polling ended on Success, because Failed
                    // and timeout overwrite it. A 200 outcome therefore carries the configuration
                    // ID.
                    case 200:
                    case 204: // no content
                        outcome = ResponseStatus.FINISHED;
                        // The message is stored on the FINISHED constant itself, not on a new
                        // object.
                        outcome.message = configID;
                        break;
                    case 409:
                        outcome = ResponseStatus.SOME_RESULT_PROPERTIES_NOT_SUPPROTED;
                        break;
                    case 400:
                        outcome = ResponseStatus.API_ERROR;
                        break;
                    case 401:
                        outcome = ResponseStatus.NOT_AUTHORIZED;
                        break;
                    case 402:
                        outcome = ResponseStatus.QUOTA_EXCEEDED;
                        break;
                    case 403:
                        outcome = ResponseStatus.NO_RIGHTS;
                        break;
                    case 404:
                        outcome = ResponseStatus.NOT_FOUND;
                        break;
                    case 405:
                        outcome = ResponseStatus.ALREADY_DEFINED;
                        break;
                    case 406:
                        outcome = ResponseStatus.NOT_ACCEPTABLE;
                        break;
                    case 412:
                        outcome = ResponseStatus.MOTOR_CREATED_BY_OTHER_TENANT;
                        break;
                    case 426: // the response names what needs an update
                        JSONParser json = new JSONParser();
                        // A body that does not parse lands in the ParseException catch and
                        // gives ERROR. Any reason other than FIRMWARE means UPDATE_APP.
                        JSONObject obj = (JSONObject) json.parse(resError);
                        String reason = (String) obj.get("reason");
                        if ( reason == null )
                        {
                            outcome = ResponseStatus.ERROR;
                        }
                        else
                        {
                            if ( reason.equals("FIRMWARE") )
                            {
                                outcome = ResponseStatus.UPDATE_FW;
                            }
                            else
                            {
                                outcome = ResponseStatus.UPDATE_APP;
                            }
                        }
                        break;
                    // 10 is not an HTTP status. It is the value set when polling timed out.
                    case 10: // timeout
                        outcome = ResponseStatus.TIMEOUT;
                        break;
                    default:
                        outcome = ResponseStatus.ERROR;
                }
            }
            catch ( MalformedURLException err2 )
            {
                err2.printStackTrace();
                outcome = ResponseStatus.WRONG_URL;
            }
            catch ( IOException | ParseException err )
            {
                err.printStackTrace();
                outcome = ResponseStatus.ERROR;
            }
            catch ( InterruptedException err )
            {
                err.printStackTrace();
                outcome = ResponseStatus.ERROR;
            }
        }
        else
        {
            // should not happen....
            outcome = ResponseStatus.ERROR;
        }
        return outcome;
    }

    /**
     * AsyncTask calls this on its worker thread. The publishProgress calls made in runOnboarding
     * reach onProgressUpdate on the UI thread.
     */
    @Override
    protected ResponseStatus doInBackground(AssetRegistration... parameters)
    {
        return runOnboarding(parameters);
    }
}
