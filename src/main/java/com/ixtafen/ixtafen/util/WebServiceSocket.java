/*
 * Sends one POST per fetch call on a new thread, to AppState.API_BASE followed by the endpoint
 * number. The whole body is built in memory, then written and read back. The result is posted to a
 * main-looper handler, so the listener is read only when the answer arrives. Any failure,
 * including an HTTP error status, yields an empty string rather than an exception.
 */
package com.ixtafen.ixtafen.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POSTs to AppState.API_BASE + endPoint on a background thread: form-urlencoded, or multipart with
 * one file when built with a file path. The answer body ("" on failure) is handed to the listener
 * on the main thread, so callers may set the listener after fetch.
 */
public class WebServiceSocket {

    public WebServiceSocketListener listener;
    public String filePath;
    public String fieldName;
    /**
     * Bound to the main looper whichever thread creates the socket, so callbacks always run on the
     * main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public WebServiceSocket() {
    }

    public WebServiceSocket(String filePath, String fieldName) {
        this.filePath = filePath;
        this.fieldName = fieldName;
    }

    public void setWebServiceCommunicatorListener(WebServiceSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Every call starts its own thread, and concurrent calls on one instance share the same
     * listener.
     */
    public void fetch(final int endPoint, final List<NameValuePair> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "" unless the whole exchange succeeds; getInputStream throws for error
                // statuses, which also leaves it empty.
                String response = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(AppState.API_BASE + endPoint).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (filePath == null) {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        // The separator is empty for the first pair, so two pairs give "a=1&b=2".
                        String glue = "";
                        for (NameValuePair pair : data) {
                            body.write((glue + URLEncoder.encode(pair.getName(), "UTF-8") + "="
                                    + URLEncoder.encode(pair.getValue(), "UTF-8")).getBytes("UTF-8"));
                            glue = "&";
                        }
                    } else {
                        // The boundary comes from the current time; values in this branch are
                        // written without encoding.
                        String boundary = "IxtaFen" + System.currentTimeMillis();
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        for (NameValuePair pair : data) {
                            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
                                    + "\"\r\n\r\n" + pair.getValue() + "\r\n").getBytes("UTF-8"));
                        }
                        File file = new File(filePath);
                        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                                + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        // The whole file is copied into the in-memory body before anything is
                        // sent.
                        copy(new FileInputStream(file), body);
                        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    }
                    OutputStream out = conn.getOutputStream();
                    body.writeTo(out);
                    out.close();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    copy(conn.getInputStream(), answer);
                    response = answer.toString("UTF-8");
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When no listener is set, the answer is dropped.
                        if (listener != null)
                            listener.onConnectionDone(endPoint, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Closes the input stream but leaves the output open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        in.close();
    }
}
