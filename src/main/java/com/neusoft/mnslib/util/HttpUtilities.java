/*
 * Talks to the push notification server over Apache HttpClient: it registers or unregisters the
 * device, fetches message payloads and acknowledges received messages. Each public request method
 * builds its own client with getHttpClient, forms the URL by appending to the configured server
 * address, runs one request and then shuts the client's connection manager down. Registration
 * identifies the device by an MD5 hex hash of its Android ID, sent with the configured app secret.
 * sendRegistrationId and fetchPayload log any failure and rethrow it as an IOException, while
 * sendReceipt only logs it.
 */
package com.neusoft.mnslib.util;

import android.content.Context;
import android.provider.Settings;

import com.neusoft.mnslib.MNSNotifier;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP utilities
 *
 * @category: MNSLib
 */
public final class HttpUtilities {

    /**
     * Helper class has only static methods
     */
    private HttpUtilities() {
    }

    /**
     * Platform path segment for the server endpoints
     */
    private static final String PLATFORM = "android/";

    /**
     * Debug tag
     */
    private static final String LOG_TAG = HttpUtilities.class.getSimpleName();

    /**
     * Get hashed device ID for sending to server
     *
     * @param context Application context
     * @return MD5 hash of device ID
     */
    private static String getDeviceId(final Context context) {
        //@formatter:off
        String id = Settings.Secure.getString(context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
        //@formatter:on
        try {
            // The ANDROID_ID bytes are taken in the platform default charset, and MD5 always
            // yields a 16-byte digest.
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(id.getBytes());
            final byte[] digest = md5.digest();

            final int len = digest.length;
            // Each byte becomes two hex characters, so the capacity len << 1 is 32 for an MD5
            // digest.
            final StringBuilder hash = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // The high nibble is written first, then the low one, in lowercase hex, so the
                // byte 0xA3 becomes "a3". Masking before the shift keeps a negative byte from
                // sign-extending into a wrong digit.
                hash.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
                hash.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            id = hash.toString();
        }
        catch (final NoSuchAlgorithmException e) {
            // If MD5 is unavailable, id still holds the raw Android ID, and that value is
            // returned.
            MNSLog.e(LOG_TAG, "Unable to encrypt the device ID, using plaintext!");
        }
        return id;
    }

    /**
     * Setup the http client.
     *
     * @return DefaultHttpClient instance
     */
    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient ret = null;
        try {
            //@formatter:off
            final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            //@formatter:on

            final HttpParams params = new BasicHttpParams();
            // The client built below shares these HTTP/1.1 and UTF-8 protocol parameters.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            final SchemeRegistry registry = new SchemeRegistry();
            // An https URL with an explicit port, such as :8443, still uses the socket factory
            // registered for its scheme; 80 and 443 are only the default ports.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe manager pools connections, but every caller in this class shuts it
            // down after a single request.
            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
            ret.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
                    // The parent strategy returns -1 when the response carries no Keep-Alive
                    // timeout. Such connections are then kept for 5000 ms.
                    long keepAlive = super.getKeepAliveDuration(response, context);
                    if (keepAlive == -1) {
                        // Keep connections alive 5 secs if a keep-alive value has
                        // not be explicitly set by the server
                        keepAlive = 5000;
                    }
                    return keepAlive;
                }
            });
        }
        catch (final Exception e) {
            MNSLog.e(LOG_TAG, "HTTP client init failed", e);
            // If setup fails, a client with library default settings is returned, so callers never
            // get null.
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    /**
     * Try to send registration ID to the server
     *
     * @param regId GCM Registration ID from Android
     * @param username Optional username for the notifications receiver
     * @throws IOException
     */
    public static void sendRegistrationId(final String regId, final String username) throws IOException {
        final DefaultHttpClient client = getHttpClient();
        final Context context = MNSNotifier.getApplicationContext();

        // The URL is serverAddress + "android/" + "register/" or "unregister/".
        String url = MNSNotifier.getConfig().serverAddress() + PLATFORM;
        final List<NameValuePair> postContent = new ArrayList<NameValuePair>();

        postContent.add(new BasicNameValuePair("device_id", getDeviceId(context)));
        postContent.add(new BasicNameValuePair("app_secret", MNSNotifier.getConfig().appSecret()));

        // An empty regId selects unregistering. Neither regId nor, when registering, username may
        // be null, because equals is called on them.
        if (regId.equals("")) {
            // Unregistering
            url += "unregister/";
        }
        else {
            // Registering
            postContent.add(new BasicNameValuePair("registration_id", regId));
            if (!username.equals("")) {
                postContent.add(new BasicNameValuePair("username", username));
            }
            url += "register/";
        }

        final HttpPost request = new HttpPost(url);
        // The parameters are sent as a form-encoded POST body.
        request.setEntity(new UrlEncodedFormEntity(postContent));

        HttpResponse response = null;
        // If execute throws, status stays 0, and the exception is reported instead.
        int status = 0;
        Exception exception = null;
        try {
            response = client.execute(request);
            status = response.getStatusLine().getStatusCode();

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Consuming the entity releases the connection back to the manager.
                entity.consumeContent();
            }
        }
        catch (final Exception e) {
            // Aborting on failure releases the connection before shutdown.
            request.abort();
            exception = e;
        }
        // The shutdown runs on both success and failure, before any exception is rethrown.
        client.getConnectionManager().shutdown();

        if (exception != null) {
            MNSLog.e(LOG_TAG, "Sending registration id failed", exception);
        }

        if (exception != null) {
            // Only the original message is kept; the cause is not attached.
            throw new IOException(exception.getMessage());
        }
        else if (!regId.equals("") && status != 200 && status != 201) {
            // Registering accepts 200 or 201, for example a 201 passes here. Unregistering, below,
            // accepts only 200.
            throw new IOException("Got status " + status);
        }
        else if (regId.equals("") && status != 200) {
            throw new IOException("Got status " + status);
        }
    }

    /**
     * Try to fetch payload from the server endpoint
     *
     * @param url URL where the payload can be fetched
     * @param subscription Subscription id for asking payload from the server
     * @return Payload as String
     * @throws IOException
     */
    public static String fetchPayload(final String url, final String subscription) throws IOException {
        final DefaultHttpClient client = getHttpClient();
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("registration_id", subscription));
        // This yields "registration_id=<subscription>", URL-encoded as UTF-8.
        final String paramString = URLEncodedUtils.format(params, HTTP.UTF_8);

        // Query:
        String query = MNSNotifier.getConfig().serverAddress() + url;
        query += "?" + paramString;
        // The logged URL includes the registration id.
        MNSLog.i(LOG_TAG, "Fetching payload with url: " + query);

        HttpGet request = null;

        int status = 0;
        String entityResponse = "";
        Exception exception = null;

        try {
            request = new HttpGet(query);
            final HttpResponse response = client.execute(request);
            status = response.getStatusLine().getStatusCode();
            final HttpEntity entity = response.getEntity();
            // The body is read before the status is checked. A response with no entity makes this
            // throw, and that ends up as an IOException.
            entityResponse = EntityUtils.toString(entity, HTTP.UTF_8);
            entity.consumeContent();
        }
        catch (final Exception e) {
            if (request != null) {
                request.abort();
            }
            exception = e;
        }
        client.getConnectionManager().shutdown();

        if (exception != null) {
            MNSLog.e(LOG_TAG, "Fetching payload failed", exception);
        }

        if (exception != null) {
            throw new IOException(exception.getMessage());
        }
        else if (status != 200) {
            // Any status other than 200 discards the body that was read.
            throw new IOException("Got status " + status);
        }
        return entityResponse;
    }

    /**
     * Send acknowledge for received notification messages
     *
     * @param url URL where the receipt should be sent
     * @param subscription Subscription id of the received notification
     */
    public static void sendReceipt(final String url, final String subscription) {
        final DefaultHttpClient client = getHttpClient();

        final List<NameValuePair> postContent = new ArrayList<NameValuePair>();
        postContent.add(new BasicNameValuePair("registration_id", subscription));

        // The acknowledgement goes to serverAddress + url + "/ack".
        final String ackUrl = MNSNotifier.getConfig().serverAddress() + url + "/ack";
        HttpPost request = null;
        try {
            request = new HttpPost(ackUrl);
            request.setEntity(new UrlEncodedFormEntity(postContent));
            final HttpResponse response = client.execute(request);
            // The status is not checked, so any response counts as delivered. A missing entity
            // throws here and is only logged.
            response.getEntity().consumeContent();
        }
        catch (final Exception e) {
            // Failures are logged and swallowed, so callers never learn that the receipt was lost.
            MNSLog.e(LOG_TAG, "Sending receipt failed", e);
            if (request != null) {
                request.abort();
            }
        }
        // The manager is shut down whether or not the request succeeded.
        client.getConnectionManager().shutdown();
    }

}
