/*
 * Downloads one dataset file per call over HTTP GET and returns the status and a lazily opened
 * body as a Response. The URL names the file's directory and type, the checksum of any copy
 * already held, and a fixed version. Outside dev mode the request also carries a signed SystemAuth
 * Authorization header. Once fetch returns, the Response owns the connection and the caller must
 * close it; if setup fails, fetch disconnects before rethrowing.
 */
package com.zoho.security.tip;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

/** HttpURLConnection-backed production port. */
final class HttpTIPDownloadPort implements TIPDownloadPort {

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    private final boolean dev;

    HttpTIPDownloadPort(boolean dev) {
        this.dev = dev;
    }

    @Override
    public TIPDownloadPort.Response fetch(DatasetFile<?> file, Optional<String> copyHash) throws IOException {
        // openConnection does not connect yet; getResponseCode below sends the request and waits
        // for the status.
        HttpURLConnection connection = (HttpURLConnection) new URL(url(file, copyHash)).openConnection();
        try {
            connection.setRequestMethod(HttpMethod.GET.name());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (!dev) {
                connection.setRequestProperty("Authorization", "SystemAuth " + sign());
            }
            return new HttpResponse(connection, connection.getResponseCode());
        } catch (IOException | RuntimeException e) {
            // Releases the connection only on failure, because on success it belongs to the
            // returned HttpResponse.
            connection.disconnect();
            throw e;
        }
    }

    /** The checksum parameter is only sent when a copy hash is given. */
    private String url(DatasetFile<?> file, Optional<String> copyHash) {
        StringBuilder url = new StringBuilder(dev ? "http://tip-dev.example" : SecurityFilterProperties.getZohoSecurityServerHost());
        url.append(dev ? "/agent/tip/dev/fetch?threatcategory=" : "/agent/tip/fetch?threatcategory=")
                .append(file.getDirectory()).append("&type=").append(file.getType());
        copyHash.ifPresent(hash -> url.append("&checksum=").append(hash));
        // Example: directory TOR, the name of a TORType and a hash h give
        // threatcategory=TOR&type=<that name>&checksum=h&version=2.
        return url.append("&version=").append("2").toString();
    }

    /** Rethrows runtime failures as they are and wraps checked signing failures in an IOException. */
    private static String sign() throws IOException {
        try {
            return SecurityUtil.sign();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("ISC signing failed: " + e.getMessage(), e);
        }
    }

    private static final class HttpResponse implements TIPDownloadPort.Response {

        private final HttpURLConnection connection;
        private final int status;
        private InputStream body;

        HttpResponse(HttpURLConnection connection, int status) {
            this.connection = connection;
            this.status = status;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public InputStream getBody() throws IOException {
            if (body == null) {
                // Opened on the first call and then reused, so close can tell whether a success
                // body was opened.
                body = connection.getInputStream();
            }
            return body;
        }

        @Override
        public void close() throws IOException {
            // If the body was never read, the error stream is closed instead. For a reply without
            // an error body, getErrorStream gives null, and the connection is disconnected.
            InputStream answered = body != null ? body : connection.getErrorStream();
            if (answered == null) {
                connection.disconnect();
            } else {
                IOUtil.close(answered);
            }
        }
    }
}
