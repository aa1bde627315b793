/*
 * Public fields for one update entry; forceUpdate defaults to false.
 */
package com.elneto.caojil.citysafedefender.data;

public class VersionDescription {
    public String id, title, updateContent, lastVersion, url;
    public boolean forceUpdate;
}
