/*
 * Header attribute names, one per array element, for reading values from the application's
 * manifest.
 */
package jukebox;

/**
 * manifest attribute keys
 */
public interface ManifestKeys {

    public static final String[] headerKeys = new String[]{"MIDlet-Version", "URL-OPERATOR", "MIDlet-Permissions", "Full-Version-URL-MBRC", "Full-Version-URL-RF09", "Full-Version-URL-BLB2", "Full-Version-URL-SETT", "Full-Version-URL-ASP4"};

}
