/*
 * Holds the inputs of one file download: the URL, the query string parameters, a timeout value and
 * the destination file. All four fields are final and are stored exactly as the constructor
 * receives them.
 */
package it.selbera.chiamataxiclient;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class ControlCenterDownloadRequest implements Serializable {

    private static final long serialVersionUID = -254547368554397411L;

    public final String url;
    public final HashMap<String, String> querystring;
    public final int timeout;
    public final File file;

    public ControlCenterDownloadRequest(String url, HashMap<String, String> querystring, int timeout, File file) {
        this.url = url;
        this.querystring = querystring;
        this.timeout = timeout;
        this.file = file;
    }
}
