/*
 * Holds the settings for one cloud connection. The entry list and the key come from the
 * constructor, while the url, version and certificate are set later. isValid reports whether every
 * part is present. getHost pulls the host name out of the url.
 */
package app.motor;

import java.util.List;

public class CloudConnection {

    private String key;
    private String url = null;
    private String version = null;
    private List entries;
    private String certificate = null;

    public CloudConnection(List entries , String key) {
        this.entries = entries;
        this.key = key;
    }

    /**
     * The entries list must not be null, because isEmpty is called on it. An empty key counts as
     * missing, but an empty url, version or certificate passes.
     */
    public boolean isValid() {
        if(entries.isEmpty()) {
            return false;
        }
        if(key == null || key.isEmpty()) {
            return false;
        }
        if(url == null) {
            return false;
        }
        if(version == null) {
            return false;
        }
        if (certificate == null) {
            return false;
        }

        return true;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    public List getEntries() {
        return entries;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        String tempUrl = url;
        if (tempUrl.startsWith("https://")) {
            tempUrl = tempUrl.substring(8);
        }
        if (tempUrl.contains("/")) {
            tempUrl = tempUrl.substring(0, tempUrl.indexOf("/"));
        }
        return tempUrl;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
