/*
 * Same polling flow as the offboarding client, built on json-simple and also reading a nested
 * onboardingConfiguration object. The constructor parses an initial reply for the job id. fetchJob
 * sends a GET to /registration/api/onboardingJob/{id} with the cookie and XSRF header. Only a 200
 * reply is parsed back into the shared job object and returned; any other status returns null.
 * getConfigurationId exposes the raw JSON text of the configuration object from the most recent
 * parse that contained one.
 */
package app.network;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class OnboardingJobClient {

    private final String tag = OnboardingJobClient.this.getClass().getSimpleName();
    private int responseCode;

    private OnboardingJob job;
    private String configurationId;

    public OnboardingJobClient(String response) {
        parseJob(response);
    }

    /**
     * A ParseException is only printed, so a malformed reply leaves the job unchanged. A
     * well-formed reply sets status and jobId to null when those keys are missing, because get
     * returns null.
     */
    private void parseJob(String response) {
        if(job == null) {
            job = new OnboardingJob();
        }

        JSONParser parser = new JSONParser();
        try {
            JSONObject object = (JSONObject) parser.parse(response);
            job.status = (String) object.get("status");
            job.jobId = (String) object.get("jobId");

            // The configuration fields and configurationId change only when the nested object is
            // present; otherwise they keep their earlier values.
            JSONObject jsonConfiguration = (JSONObject) object.get("onboardingConfiguration");
            if(jsonConfiguration != null) {

                // Holds the whole configuration object serialized back to JSON text, not any
                // single id field.
                configurationId = jsonConfiguration.toJSONString();
                // Each value is cast to String, so a number or nested value under one of these
                // keys throws ClassCastException, which is not caught here.
                job.configuration.iat = (String) jsonConfiguration.get("iat");
                job.configuration.registrationUri = (String) jsonConfiguration.get("registrationUri");
                job.configuration.clientCredentialProfile = (String) jsonConfiguration.get("clientCredentialProfile");
                job.configuration.clientId = (String) jsonConfiguration.get("clientId");
                job.configuration.ten = (String) jsonConfiguration.get("ten");
                job.configuration.hostName = (String) jsonConfiguration.get("hostName");
                job.configuration.simoticsConnectManagementUrl = (String) jsonConfiguration.get("simoticsConnectManagementUrl");
                job.configuration.deviceId = (String) jsonConfiguration.get("deviceId");


            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(job.configuration != null) {
            String usageHint = "parsed following:\n";
            usageHint += "iat: " + job.configuration.iat + "\n";
            usageHint += "registrationUrl: " + job.configuration.registrationUri + "\n";
            usageHint += "clientCredentialProfile: " + job.configuration.clientCredentialProfile + "\n";
            usageHint += "clientId: " + job.configuration.clientId + "\n";
            usageHint += "ten: " + job.configuration.ten + "\n";
            usageHint += "hostName: " + job.configuration.hostName + "\n";
            usageHint += "simoticsConnectManagementUrl: " + job.configuration.simoticsConnectManagementUrl;
        }

    }

    public OnboardingJob fetchJob(String managementUrl, String sessionCookie, String xsrfToken) throws IOException {
        URL obj = new URL(managementUrl + "/registration/api/onboardingJob/" + job.jobId);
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

        // Only exactly 200 is parsed; for example, 204 or 404 returns null, though the code is
        // still stored.
        if(responseCode == 200 ) {
            parseJob(response);

            return job;
        }
        else return null;

    }

    /**
     * Returns null until a parsed reply has included onboardingConfiguration.
     */
    public String getConfigurationId() {
        return configurationId;
    }

    /**
     * Static, so jobs can be built without a client instance.
     */
    public static class OnboardingJob {
        public String status;
        public String jobId;
        /**
         * Created together with the job, so parseJob can assign its fields without a null check.
         */
        public OnboardingConfiguration configuration = new OnboardingConfiguration();

        public static class OnboardingConfiguration {

            public String iat;

            public String registrationUri;

            public String clientCredentialProfile;

            public String clientId;

            public String ten;

            public String hostName;

            public String simoticsConnectManagementUrl;

            public String deviceId;

        }
    }
}
