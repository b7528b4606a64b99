/*
 * Sends form fields and files to a URL as one multipart/form-data POST and hands the response body
 * back on the main thread. The constructor may show a progress dialog, then runs post on a new
 * thread. A main-looper handler dismisses the dialog and then calls the callback, so the dialog is
 * gone before the callback runs. The body is the text fields, then each file, then a closing
 * delimiter, all separated by BOUNDARY.
 */
package com.beltelio.hbs.NetworkCall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs form fields (and files) as multipart/form-data, starting in the constructor. The raw body
 * reaches the callback on the main thread; any failure hands it "" instead.
 */
public class AsyncTaskImage {

    public interface MultiPartRequest {
        void myResponseMethod(String response);
    }

    /**
     * Same callback under another name. It extends MultiPartRequest so that lambdas passed to the
     * constructor are never ambiguous.
     */
    public interface ServerResponse extends MultiPartRequest {
        void onServerSucess(String result);

        @Override
        default void myResponseMethod(String response) {
            onServerSucess(response);
        }
    }

    private static final String BOUNDARY = "----HbsBoundary7MA4YWxkTrZu0gW";

    /**
     * Bound to the main looper, so dismiss and the callback run on the UI thread whatever thread
     * built this object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null when no dialog was shown or showing it threw; dismiss treats null as nothing to
     * close.
     */
    private ProgressDialog progressDialog;

    /**
     * Text-only form: the empty file map makes the file loop in post write nothing.
     */
    public AsyncTaskImage(Context context, String url, HashMap<String, String> params, boolean showProgress, MultiPartRequest callback) {
        this(context, url, new HashMap<>(), params, showProgress, callback);
    }

    public AsyncTaskImage(Context context, String url, HashMap<String, File> files, HashMap<String, String> params, boolean showProgress, MultiPartRequest callback) {
        // A dialog needs an Activity that is not finishing; any other Context still posts, just
        // without a dialog.
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                progressDialog = null;
            }
        }
        // post blocks on the network, so it runs off the calling thread.
        new Thread(() -> {
            String result = post(url, files, params);
            handler.post(() -> {
                dismiss();
                callback.myResponseMethod(result);
            });
        }).start();
    }

    /**
     * Returns the response body decoded as UTF-8, or "" on any exception.
     * HttpURLConnection.getInputStream throws for HTTP status 400 and above, so an error reply
     * also gives "", not its body.
     */
    private String post(String url, HashMap<String, File> files, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Milliseconds: 20 s to connect, 30 s per read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            // Each field becomes: "--" + BOUNDARY, CRLF, a Content-Disposition line, a blank line,
            // the value, CRLF. A null value is sent as an empty field.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                        + value + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // Type comes from the file extension, e.g. "a.png" gives image/png; an unknown
                // extension falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The file stream is closed even when copying fails; that failure still reaches
                // the outer catch and the result becomes "".
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The delimiter followed by "--" ends the multipart body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // The request body must be finished before the response is read.
            out.close();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("AsyncTaskImage", url + ": " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in chunks of at most 8192 bytes until read returns -1; neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Exceptions from dismissing, e.g. when the dialog's window is already gone, are logged and
     * swallowed; the field is cleared in every case.
     */
    private void dismiss() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }
}
