/*
 * Reads an offboarding job's status and id from a JSON reply, then asks the management server for
 * that job again by its id. The constructor parses a first reply to get the id. fetchJob uses that
 * id in a GET request that carries the session cookie and XSRF token. Its reply is parsed into the
 * same job object, which is then returned.
 */
package app.network;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class OffboardingJobClient {

    private final String tag = OffboardingJobClient.this.getClass().getSimpleName();
    /**
     * Status code of the latest fetchJob call; stays 0 until the first fetch.
     */
    private int responseCode;

    private OffboardingJob job;

    public OffboardingJobClient(String response) throws IOException {
        parseJob(response);
    }

    /**
     * The job is created only on the first call, so later parses overwrite fields of the instance
     * already handed out. A field missing from the JSON keeps its earlier value, and unknown
     * fields are skipped. The top level must be an object, or beginObject throws IOException.
     */
    private void parseJob(String response) throws IOException {
        if(job == null) {
            job = new OffboardingJob();
        }

        JsonReader reader = new JsonReader(new StringReader(response));

        reader.beginObject();
        while (reader.hasNext()){ // loop through the object's fields
            String name = reader.nextName();
            if (name.equals("status")){
                job.status = reader.nextString();
            }else if(name.equals("jobId")){
                job.jobId = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public OffboardingJob fetchJob(String managementUrl, String sessionCookie, String xsrfToken) throws IOException {
        URL obj = new URL(managementUrl + "/registration/api/offboardingJob/" + job.jobId);
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        SslHelper.createSslContext(con);

        if(managementUrl.startsWith("https://")){
            managementUrl=managementUrl.substring("https://".length());
        }
        int indexOfFirstSlash = managementUrl.indexOf("/");
        if(indexOfFirstSlash > -1){
            managementUrl = managementUrl.substring(0,managementUrl.indexOf("/"));
        }

        con.setRequestMethod("GET");
        con.setReadTimeout(30000);
        con.setRequestProperty("Cookie", sessionCookie);
        con.setRequestProperty("X-XSRF-TOKEN", xsrfToken);

        int responseCode = con.getResponseCode();
        String response = HttpResponseReader.readResponse(con);
        String errorResponse = HttpResponseReader.readErrorResponse(con);

        this.responseCode = responseCode;

        // Every status except 404 leads to parsing the body, and 404 returns null.
        if(responseCode != 404 ) {
            parseJob(response);

            return job;
        }
        else return null;

    }

    /**
     * A non-static inner class, so each job belongs to a client instance.
     */
    public class OffboardingJob {

        public String status;
        public String jobId;
    }
}
