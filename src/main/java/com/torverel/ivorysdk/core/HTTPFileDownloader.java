/*
 * Downloads one URL into memory on an AsyncTask background thread and reports the result to native
 * code. The result is either a cache hit, the downloaded bytes with their ETag, or an error.
 * RunHTTPFileDownloader takes three strings in order: a file name that is passed back to each
 * callback, the URL, and the last known ETag, which is empty when there is none. The returned
 * object can later be passed to CancelHTTPFileDownloader.
 */
package com.torverel.ivorysdk.core;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPFileDownloader extends AsyncTask<String, Void, Void> {

    public static HTTPFileDownloader RunHTTPFileDownloader(String... params) {
        HTTPFileDownloader downloader = new HTTPFileDownloader();
        downloader.execute(params);
        return downloader;
    }

    /**
     * obj must be an object returned by RunHTTPFileDownloader, or the cast throws; cancel(true)
     * also interrupts the background thread.
     */
    public static void CancelHTTPFileDownloader(Object obj) {
        HTTPFileDownloader downloader = (HTTPFileDownloader) obj;

        downloader.cancel(true);
    }

    public String _url;

    HTTPFileDownloader() {
    }

    @Override
    protected Void doInBackground(String... params) {

        // These reads happen outside the try block, so fewer than three params throw here before
        // any callback runs.
        String fileName = params[0];
        String strURL = params[1];
        String knownETag = params[2];

        InputStream input = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(strURL);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setUseCaches(true);
            // The timeout is 10 seconds, for connecting only; reads have no timeout set.
            urlConnection.setConnectTimeout(10 * 1000);
            // With a known ETag the request is conditional, so the server may answer 304 Not
            // Modified with no body.
            if (!knownETag.isEmpty())
                urlConnection.setRequestProperty("If-None-Match", knownETag);
            urlConnection.connect();

            String eTagHeader = urlConnection.getHeaderField("ETag");
            // Quotes are stripped so a stored ETag without quotes matches the header; a missing
            // header gives "".
            String downloadedETag = eTagHeader == null || eTagHeader.isEmpty() ? "" : eTagHeader.replace("\"", "");
            // The cache is used only when the ETags match and the native cache load succeeds.
            // Otherwise control falls through, so a 304 whose cache load fails is reported as an
            // error, because 304 is not 200.
            if (!knownETag.isEmpty() && knownETag.equals(downloadedETag) && TryLoadDataFromCache(fileName)) {
                OnHTTPFileLoadedFromCache(fileName);
                return null;
            }

            if (urlConnection.getResponseCode() != 200) {
                OnHTTPFileDownloadError(fileName);
                return null;
            }
            input = urlConnection.getInputStream();

            try {
                byte[] data = new byte[4096];
                int bytesRead;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The body is read in 4 KB chunks until read returns -1.
                while ((bytesRead = input.read(data)) > 0) {
                    os.write(data, 0, bytesRead);
                }
                OnHTTPFileDownloaded(fileName, downloadedETag, os.toByteArray(), os.toByteArray().length);
            } catch (IOException ex) {
                PlatformHelper.Instance.LogErrorNative("Failed while reading bytes from " + url.toExternalForm() + ":" + ex.getMessage());
                ex.printStackTrace();
                OnHTTPFileDownloadError(fileName);
            }
        } catch (Exception e) {
            PlatformHelper.Instance.LogErrorNative("Exception when downloading file:\n" + e.getMessage());
            OnHTTPFileDownloadError(fileName);
        } finally {
            // This runs on every path, including the early returns, so the stream is closed and
            // the connection released.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    native public void OnHTTPFileLoadedFromCache(String fileName);

    native public boolean TryLoadDataFromCache(String fileName);

    native public void OnHTTPFileDownloaded(String fileName, String downloadedETag, byte[] data, int dataSize);

    native public void OnHTTPFileDownloadError(String fileName);
}
