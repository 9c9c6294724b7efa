/*
 * Holds the parts of one HTTPS API call: method, URL, query string, body, cookies and XSRF token.
 * These are filled in through setters, and a sender checks isValid and reads them back. Each
 * instance takes an id from a static counter, which tells requests apart in toString output. Query
 * parameters build up in call order and are added to the URL only for GET.
 */
package app.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiRequest {
    /**
     * Static, so the numbering is shared by every instance; the first request gets "#0#".
     */
    private static int nextId = 0;
    private String url = null;
    private HttpMethod method;
    private String cookies = null;
    private String xsrfToken = null;
    private String body = null;
    private String queryString = null;
    private String id = "unknown";

    public enum HttpMethod {
        PUT,
        POST,
        GET,
        DELETE
    }

    public ApiRequest(HttpMethod method) {
        this.method = method;
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        // Example: with nextId 4, this request gets "#4#" and the next one gets 5.
        int i = nextId;
        nextId = i + 1;
        sb.append(i);
        sb.append("#");
        this.id = sb.toString();
    }

    /**
     * The first call starts the string with "?" and later calls add "&". For example, ("a","1")
     * gives "?a=1", then ("q","x y") gives "?a=1&q=x+y", because URLEncoder turns a space into a
     * plus sign.
     */
    public void addParameter(String key, String value) throws UnsupportedEncodingException {
        StringBuilder append;
        if (this.queryString == null) {
            append = new StringBuilder().append("?");
        } else {
            append = new StringBuilder().append(this.queryString).append("&");
        }
        this.queryString = append.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).toString();
    }

    public void addBooleanParameter(String key, boolean value) throws UnsupportedEncodingException {
        addParameter(key, value ? "true" : "false");
    }

    public boolean isValid() {
        // Every request needs a URL, cookies, an XSRF token and a method; PUT and POST also need a
        // body, while GET and DELETE may have none.
        if (this.url == null || this.cookies == null || this.xsrfToken == null || this.method == null) {
            return false;
        }
        return (this.method != HttpMethod.PUT && this.method != HttpMethod.POST) || this.body != null;
    }

    public String getBody() {
        return this.body;
    }

    public String getCookies() {
        return this.cookies;
    }

    public String getFullUrl() {
        // Parameters added with addParameter show up only on GET; for other methods the bare URL
        // is returned.
        return (this.method != HttpMethod.GET || this.queryString == null) ? this.url : this.url + this.queryString;
    }

    public String getId() {
        return this.id;
    }

    public String getHost() {
        String output = this.url;
        if (output.startsWith("https://")) {
            output = output.substring("https://".length());
        }
        if (output.contains("/")) {
            output = output.substring(0, output.indexOf("/"));
        }
        return output;
    }

    public HttpMethod getMethod() {
        return this.method;
    }

    public String getXsrfToken() {
        return this.xsrfToken;
    }

    public void setBody(String value) {
        this.body = value;
    }

    public void setCookies(String value) {
        this.cookies = value;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Suffixes build up: "#0#" with "retry" becomes "#0#--retry", and another call adds another
     * "--" part.
     */
    public void addIdSuffix(String suffix) {
        String str = this.id;
        this.id = str + "--" + suffix;
    }

    public void setXsrfToken(String value) {
        this.xsrfToken = value;
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: ");
        sb.append(this.id);
        sb.append("\n");
        sb.append("type: ");
        sb.append(this.method);
        sb.append("\n");
        sb.append("msphUrl: ");
        sb.append(this.url);
        sb.append("\n");
        // Prints the query string for GET and the body for every other method, which matches what
        // getFullUrl and isValid use.
        if (this.method == HttpMethod.GET) {
            sb.append("get parameter: ");
            sb.append(this.queryString);
        } else {
            sb.append("body: ");
            sb.append(this.body);
        }
        sb.append("\n");
        sb.append("cookies: ");
        sb.append(this.cookies);
        sb.append("\n");
        sb.append("xsrf: ");
        sb.append(this.xsrfToken);
        sb.append("\n");
        return sb.toString();
    }
}
