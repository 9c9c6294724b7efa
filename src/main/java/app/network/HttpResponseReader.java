/*
 * Reads an HTTPS connection's response body, or its error body, into one string. Both methods read
 * line by line and join the lines with no separator, so line breaks in the response are lost. Any
 * exception is printed and the text read so far is returned; the stream is closed if it was
 * opened.
 */
package app.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class is responsible for reading the responses from HTTPS connections
 */
public abstract class HttpResponseReader {
    private static final String TAG = "d";

    /**
     * For error statuses getInputStream throws, so the result is empty; readErrorResponse is how
     * to get that body.
     */
    public static String readResponse(HttpsURLConnection conn) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = conn.getInputStream();

            new StringBuilder().append("Available: ").append(is.available());
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            while (true) {
                String line = rd.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
                new StringBuilder().append("Content: ").append(line);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static String readErrorResponse(HttpsURLConnection conn) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = conn.getErrorStream();
            // getErrorStream gives null when there is no error body, and the result is then an
            // empty string.
            if (is != null) {

                new StringBuilder().append("Available: ").append(is.available());

                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                while (true) {
                    String line = rd.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                    new StringBuilder().append("Content: ").append(line);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
