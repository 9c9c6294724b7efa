package app.motor;

/**
 * One cookie as parsed by CookieStore. Two cookies are equal when their names are equal, so a
 * stored cookie is replaced by a newer one of the same name.
 */
public class Cookie {
    public String name;
    public String value;
    public String path;
    public String domain;
    public String maxAge;
    public String expires;
    public String sameSite;
    public boolean secure;
    public boolean httpOnly;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Cookie)) {
            return false;
        }
        return name == null ? ((Cookie) other).name == null : name.equals(((Cookie) other).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * The pair as sent in a Cookie header, with its separator, so that cookies joined one after
     * another form one header value, e.g. "a=1; b=2; ".
     */
    @Override
    public String toString() {
        return name + "=" + value + "; ";
    }
}
