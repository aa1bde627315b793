/*
 * Wraps one backend host string and bases equality and hashing on that string, so instances
 * compare and hash by host.
 */
package com.elneto.caojil.citysafedefender.data;

public class PublicHost {
    private String backHost;

    public PublicHost() {

    }

    @Override
    public boolean equals(Object object) {
        // Two distinct instances with a null backHost are unequal, since the other side's host
        // must be non-null, while the hashCode below gives both 0.
        return object == this || (object instanceof PublicHost && ((PublicHost) object).getBackHost() != null && ((PublicHost) object).getBackHost().equals(getBackHost()));
    }

    public String getBackHost() {
        return backHost;
    }

    @Override
    public int hashCode() {
        return getBackHost() != null ? getBackHost().hashCode() : 0;
    }

    public void setBackHost(String backHost) {
        this.backHost = backHost;
    }
}
