/*
 * Performs HTTP GET requests and multipart POST uploads. Every request starts in buildUrl, which
 * appends the encoded query map and re-encodes the path. A GET then goes through
 * DownloadConnection and into either getResponse, which returns the body as text, or
 * writeResponse, which copies the body into a file. UploadFile sends one file as a form part and
 * reads the reply through getResponse. Each call opens its own connection and disconnects it once
 * the body is read; timeouts are given in seconds.
 */
package it.selbera.chiamataxiclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class HttpClient {
    
    public static URL buildUrl(String urlstring, HashMap<String, String> querystring) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
    	
    	StringBuilder fullurl;
    	
    	String fullurlstring;
    	
    	if (querystring != null) {
    		fullurl = new StringBuilder(urlstring);
        	char separator = '?';
        	for (String key : querystring.keySet()) {
        		fullurl.append(separator);
        		fullurl.append(URLEncoder.encode(key, "UTF-8"));
        		fullurl.append("=");
                fullurl.append(URLEncoder.encode(querystring.get(key), "UTF-8"));
        		separator = '&';
        	}
        	fullurlstring = fullurl.toString();
        } else {
        	fullurlstring = urlstring;
        }
        
        // extract what we need to make it valid; the query is already encoded and is kept as it is
        URL url = new URL(fullurlstring);
        
        // The five-argument URI constructor percent-encodes characters the path may not hold, such
        // as spaces. The query is passed as null so it is not encoded a second time, and it is
        // then re-attached unchanged.
        String path = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), null, null ).toString();
        return new URL((url.getQuery() == null) ? path : path + "?" + url.getQuery());
    	
    }
    
    /**
     * Returns the whole response body as text.
     */
    public static String DownloadFile(String urlstring, HashMap<String, String> querystring, int timeout) throws Exception {
    	
    	HttpURLConnection connection = DownloadConnection(buildUrl(urlstring, querystring), timeout);
    	
        return getResponse(connection); 
    
    }

    /**
     * Writes the response body into the given file instead of returning it.
     */
    public static void DownloadFile(String urlstring, HashMap<String, String> querystring, int timeout, File downloadtofile) throws Exception {
    	
    	HttpURLConnection connection = DownloadConnection(buildUrl(urlstring, querystring), timeout);
    	
    	writeResponse(connection, downloadtofile); 
    
    }

    /**
     * Prepares an unopened GET connection with caching off. The timeout is converted from seconds
     * to milliseconds for both connect and read, so 15 becomes 15000.
     */
    private static HttpURLConnection DownloadConnection(URL url, int timeout) throws IOException {
    	
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setUseCaches(false);
        connection.setDoOutput(false);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(timeout*1000);
        connection.setReadTimeout(timeout*1000);
            
        connection.setRequestProperty("Connection", "keep-alive");

        return connection;
    
    }
    
    /**
     * A missing field name falls back to "file" and a missing content type to
     * "application/octet-stream". The file is sent as the only part of a multipart/form-data body,
     * and the reply is returned as text.
     */
    public static String UploadFile(File file, String urlstring, String fileformname, String contenttype, HashMap<String,String> querystring, int timeout) throws Exception {

    	if (fileformname == null || fileformname.length() == 0) 
    		fileformname = "file";
    	
    	if (contenttype == null || contenttype.length() == 0) 
    		contenttype = "application/octet-stream";

    	// Multipart header and trailing boundary around the file content
    	String boundary = "----------" + Long.toHexString(Calendar.getInstance().getTimeInMillis());
    	// The header opens the part with the boundary, names the form field and file, and ends
    	// with a blank line that precedes the raw file bytes.
    	String header = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileformname + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + contenttype + "\r\n\r\n";
    	byte[] headerBytes = header.getBytes();
    	String trailer = "\r\n--" + boundary + "\r\n";
    	byte[] trailerBytes = trailer.getBytes();
    	// The declared length must equal the bytes actually written. A 150-byte header, a
    	// 1000-byte file and a 30-byte trailer give 1180.
    	long totalbytes = headerBytes.length + file.length() + trailerBytes.length;
    	
        HttpURLConnection connection = (HttpURLConnection)buildUrl(urlstring, querystring).openConnection();
         
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(false);
        // Fixed-length streaming sends the body without holding all of it in memory, so the
        // header, file and trailer writes must add up to exactly totalbytes.
        connection.setFixedLengthStreamingMode((int)totalbytes);
        connection.setConnectTimeout(timeout*1000);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestMethod("POST");

        // Opening the output stream connects, so every request setting above must already be in
        // place.
        OutputStream outstream = connection.getOutputStream();
        FileInputStream instream = null;
        try {
	        outstream.write(headerBytes, 0, headerBytes.length);
	        
	        instream = new FileInputStream(file);
	        byte[] buffer = new byte[4096];
	        int bytes;
	        while ((bytes = instream.read(buffer, 0, buffer.length)) != -1)
	        	outstream.write(buffer, 0, bytes);
	        
	        outstream.write(trailerBytes, 0, trailerBytes.length);
	        outstream.close();
        } catch (IOException exception) {
        	connection.disconnect();
        	throw exception;
        } finally {
        	if (instream != null) instream.close();
        }

        return getResponse(connection);

    }
    
    /**
     * For HTTP error statuses this throws an IOException, so callers get an exception rather than
     * an error body.
     */
    private static InputStream getInputStream(HttpURLConnection connection) throws IOException {

        return connection.getInputStream();
    
    }


    /**
     * Reads the whole body as text and disconnects even if reading fails. When the connection is
     * already open after an upload, connect() does nothing.
     */
    private static String getResponse(HttpURLConnection connection) throws Exception {
    	
        StringBuilder response = new StringBuilder();

        connection.connect();

        try {
	        InputStream instream = getInputStream(connection);

	    	// The charset is the Content-Type parameter; Content-Encoding names a compression.
	    	String contenttype = connection.getContentType();
	    	// For "text/xml; Charset=utf-8", the search runs on a lower-cased copy, while the
	    	// substring is taken from the original after the 8 characters of "charset=". The part
	    	// before any ';' is then trimmed, giving "utf-8".
	    	int at = (contenttype == null) ? -1 : contenttype.toLowerCase(Locale.US).indexOf("charset=");
	    	String charset = (at < 0) ? null : contenttype.substring(at + 8).split(";")[0].trim();
	    	if (charset == null) charset = "UTF-8";
    		
	        BufferedReader reader = new BufferedReader(new InputStreamReader(instream, charset));
	
	        int length;
	        char[] buffer = new char[1024];
	        while ((length = reader.read(buffer, 0, buffer.length)) != -1)
	        	response.append(buffer, 0, length);

	        reader.close();
	        
        } finally {
	        connection.disconnect();
        }

        return response.toString();
    
    }

    /**
     * Copies the raw body bytes into the file, creating or overwriting it. The file is closed and
     * the connection dropped even if copying fails.
     */
    private static void writeResponse(HttpURLConnection connection, File downloadtofile) throws Exception {
    	
        connection.connect();

        FileOutputStream outstream = null;
        try {
	        InputStream instream = getInputStream(connection);

	        outstream = new FileOutputStream(downloadtofile);
	        
	        byte[] buffer = new byte[8192];
	        int length;
	        while ((length = instream.read(buffer)) != -1)
	        	outstream.write(buffer, 0, length);
	        instream.close();
	        
        } finally {
        	if (outstream != null) outstream.close();
	        connection.disconnect();
        }
        
    }
	
}
