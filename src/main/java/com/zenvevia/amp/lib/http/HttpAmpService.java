/*
 * Wraps one URL in a stateful HTTP client that sends JSON, XML or plain requests through the
 * Apache client and turns the responses into streams, strings, org.json objects or Gson-mapped
 * objects. Every send goes through the five-argument sendRequestOnly, which resets and then stores
 * the response and status code in fields. The readers, status checks and error getters only look
 * at those fields, so they must be called after a send and before the next one. Gson always uses
 * upper camel case field names, and bodies holding the text Password are kept out of the logs.
 */
package com.zenvevia.amp.lib.http;

import android.os.Looper;
import android.util.Log;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.transfer.ErrorMessageTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpAmpService {
    /**
     * These codes pick the verb only together with the body. A non-empty body gives PUT for PUT
     * and POST for anything else. An empty or null body gives DELETE for DELETE and GET otherwise,
     * so POST with no body is sent as GET.
     */
    public static final int POST = 1;
    public static final int DELETE = 2;
    public static final int PUT = 3;
    public static final int GET = 4;
    public static final String JSON_CONTENT = "application/json";
    public static final String CONNECTION_TIMEOUT_ADS = "ConnectionTimeout";

    private static final String TAG = "HttpAmpService";
    /**
     * Applied only when the timeOutNeeded flag is set; other requests keep the client's default
     * settings.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECS = 6000;

    private String url;
    /**
     * Last response received, or null when nothing was sent yet, the url is empty or the send
     * failed; it is reset at the start of each send.
     */
    private HttpResponse response;
    /**
     * HTTP status of the last stored response, 0 when none was stored; isSuccess and accessDenied
     * read it.
     */
    private int status;
    /** The connect timeout of the last request, if it had one. */
    private ConnectTimeoutException connectTimeout;
    /**
     * Set by getJsonForPost from a failed response body; getErrorMessage substitutes a default
     * when it is blank.
     */
    private String errorMessage;

    private HttpURLConnection connection;

    public HttpAmpService(final String url) {
        // The url is trimmed once here and reused for every request, so each instance targets one
        // address.
        this.url = url.trim();
    }

    /**
     * Opens and connects a java.net connection apart from the Apache client path, keeps it in the
     * field and returns it, or prints the failure and returns null.
     */
    public HttpURLConnection getConnection() {
        HttpURLConnection connection = null;

        try {
            URL urlObj = new URL(url);
            this.connection = (HttpURLConnection) urlObj.openConnection();

            this.connection.setDoOutput(true);

            this.connection.connect();

            connection = this.connection;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    public Integer getInteger() {
        Integer intValue = null;

        try {
            // The body comes from a bodyless request, which goes out as GET, and is trimmed before
            // parsing. A body of " 42" plus a newline yields 42; a non-numeric body yields null.
            final int intValueScoringService = Integer.parseInt(getString().trim());
            intValue = intValueScoringService;
        } catch (final NumberFormatException e) {
            Log.e(TAG, "Could not parse response as an Integer", e);
        }

        return intValue;
    }

    public String getString() {
        // get sends a null body, so the request is issued as GET.
        final InputStream response = get();
        return FileService.getStringForInputStream(response);
    }

    private JSONObject getJsonForInputSteam(final InputStream inputStream) {
        final String jsonString = FileService.getStringForInputStream(inputStream);
        return getJsonForString(jsonString);
    }

    private JSONObject getJsonForString(final String jsonString) {
        JSONObject jsonObject;
        // Null text returns null, and text that is not a JSON object is logged and also returns
        // null, so callers see the same null in both cases.
        if (jsonString == null) {
            Log.d(TAG, "JsonContent is null");
            jsonObject = null;
        } else {
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (final JSONException e) {
                Log.e(TAG, "Error: Unable to convert downloaded data to JSON:" + jsonString, e);
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    public InputStream get() {
        return sendRequest();
    }

    /**
     * Sends a bodyless GET that asks for gzip; timeout true adds the default connect timeout. A
     * stored connect timeout comes out as ConnectTimeoutException and a missing response as
     * RuntimeException.
     */
    public InputStream getGzip(final boolean timeout) throws ConnectTimeoutException, RuntimeException {
        return sendRequestForGzip(null, timeout);
    }

    /**
     * Sent with a null body, so the POST default becomes a GET.
     */
    public JSONObject getJsonForGet() {
        final InputStream response = sendRequest();
        return getJsonForInputSteam(response);
    }

    public JSONObject getJsonForPost(final Object postObject) {
        return getJsonForRequest(postObject, POST);
    }

    /**
     * Serialises with upper camel case names, as getGson does, so a field userName goes out as
     * UserName, and then sends the text with the given method code.
     */
    public JSONObject getJsonForRequest(final Object postObject, final int requestMethodType) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        final Gson gson = builder.create();
        final String jsonBody = gson.toJson(postObject);
        return getJsonForRequest(jsonBody, requestMethodType);
    }

    public JSONObject getJsonForPost(final String postBody) {
        return getJsonForRequest(postBody, POST);
    }

    public JSONObject getJsonForRequest(final String postBody, final int requestMethodType) {
        final InputStream response = sendRequest(postBody, JSON_CONTENT, requestMethodType);
        return getJsonForInputSteam(response);
    }

    /**
     * Sends nothing itself: it reads the response stored by the last send and throws
     * RuntimeException if there is none.
     */
    public Object getResponse(final Class<?> clazz) {
        Object returnObject = null;
        final InputStream response = getResponseStream();
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(response, "UTF-8"));
        } catch (final UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (jsonReader != null) {
            Log.d(TAG, "returning gson parsed response");
            returnObject = getGson().fromJson(jsonReader, clazz);
        } else {
            Log.d(TAG, "reader is null, returning null");
        }
        return returnObject;
    }

    /**
     * Sends the serialised object as a POST. On a success status the body is mapped to clazz. When
     * the status is not a success, the body is read as ErrorMessageTO and its message is stored,
     * with the default text used if that parse fails, and null is returned.
     */
    public Object getJsonForPost(final Object postObject, final Class<?> clazz) {
        Object returnObject = null;
        final String jsonBody = getJsonBody(postObject);
        // Field names are upper camel case, so a password field appears as Password and the whole
        // body is kept out of the log.
        if (!jsonBody.contains("Password")) {
            Log.d(TAG, "sending request for post body:" + jsonBody);
        } else {
            Log.d(TAG, "sending request for post body (hidden because password field is visible");
        }
        final InputStream response;
        JsonReader jsonReader = null;
        try {
            response = sendRequest(jsonBody);
            jsonReader = new JsonReader(new InputStreamReader(response, "UTF-8"));
        } catch (final Exception e1) {
            e1.printStackTrace();
        }

        // isSuccess reads the status stored by the last send, which is 0 if this request threw
        // before a response arrived.
        if ((jsonReader != null) && isSuccess()) {
            returnObject = getGson().fromJson(jsonReader, clazz);
        } else {
            if (!isSuccess()) {
                try {
                    final ErrorMessageTO error = getGson().fromJson(jsonReader, ErrorMessageTO.class);
                    setErrorMessage(error.getErrorMessage());
                } catch (final Exception e) {
                    e.printStackTrace();
                    setErrorMessage("An unexpected error has occurred.");
                }
            }
            Log.d(TAG, "reader is null, returning null");
        }
        return returnObject;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * A null, empty or whitespace-only message yields the default text.
     */
    public String getErrorMessage() {
        final String returnString;
        if ((errorMessage == null) || (errorMessage.trim().length() == 0)) {
            returnString = "An unexpected error has occurred.";
        } else {
            returnString = errorMessage;
        }
        return returnString;
    }

    /**
     * Sends a null body, so it goes out as GET, and maps any readable body to clazz without
     * checking the status.
     */
    public Object getJsonForGet(final Class<?> clazz) {
        Object returnObject = null;
        final InputStream response;
        JsonReader jsonReader = null;
        try {
            response = sendRequest(null, JSON_CONTENT);
            jsonReader = new JsonReader(new InputStreamReader(response, "UTF-8"));
        } catch (final Exception e1) {
            e1.printStackTrace();
        }

        if (jsonReader != null) {
            returnObject = getGson().fromJson(jsonReader, clazz);
        } else {
            Log.d(TAG, "reader is null, returning null");
        }
        return returnObject;
    }

    public String getJsonBody(final Object postObject) {
        return getGson().toJson(postObject);
    }

    public Gson getGson() {
        final GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        return builder.create();
    }

    /**
     * Sent as POST through the two-argument overload; the result is left in response and status
     * for the caller to read.
     */
    public void sendRequestOnly(final Object postObject) {
        response = null;
        final String jsonBody = getJsonBody(postObject);
        if (jsonBody.contains("Password")) {
            Log.d(TAG, "post body is hidden since password field is sent");
        } else {
            Log.d(TAG, "post body is " + jsonBody);
        }
        sendRequestOnly(jsonBody, JSON_CONTENT);
    }

    /**
     * Only 200, 201, 202 and 204 count as success; 0 means no response was stored.
     */
    public boolean isSuccess() {
        if (status == 0) {
            return false;
        }
        return (status == 200) || (status == 202) || (status == 201) || (status == 204);
    }

    public boolean accessDenied() {
        return (status == 401) || (status == 403);
    }

    public int getStatusCode() {
        return status;
    }

    /**
     * Same as the one-argument form but with an explicit method code, which still counts only
     * together with the body rule on the constants.
     */
    public void sendRequestOnly(final Object postObject, final int methodType) throws Exception {
        response = null;
        Log.d(TAG, "Getting url: " + url);

        final String jsonBody = getJsonBody(postObject);
        if (jsonBody.contains("Password")) {
            Log.d(TAG, "post body is hidden since password is sent");
        } else {
            Log.d(TAG, "post body is " + jsonBody);
        }
        sendRequestOnly(jsonBody, JSON_CONTENT, methodType);
    }

    /**
     * Sent as POST with an XML content type, which also becomes the Accept header unless the url
     * names an image or zip file.
     */
    public String getXmlForPost(final String xmlPost) {
        final InputStream response = sendRequest(xmlPost, "text/xml;charset=UTF-8");
        return FileService.getStringForInputStream(response);
    }

    public InputStream post(final String post) {
        return sendRequest(post);
    }

    /**
     * Always a bodyless GET with an Accept-Encoding gzip header, because a null body with method
     * code 0 takes the GET branch.
     */
    private InputStream sendRequestForGzip(final String post, final boolean timeOutNeeded)
            throws ConnectTimeoutException, RuntimeException {
        InputStream content;
        sendRequestOnly(post, JSON_CONTENT, 0, timeOutNeeded, true);
        try {
            // A stored connect timeout is thrown here, caught by the IOException handler below and
            // rethrown as a new ConnectTimeoutException with the same message. With no stored
            // timeout, the RuntimeException passes through every handler.
            if (response == null) {
                if (connectTimeout != null) {
                    throw connectTimeout;
                }
                throw new RuntimeException("No response object");
            }
            content = response.getEntity().getContent();
            final Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The stream is unzipped only when the server reports gzip, compared without regard to
            // case; otherwise the raw entity stream is returned.
            if ((contentEncoding != null) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                content = new GZIPInputStream(content);
            }
        } catch (final UnknownHostException e) {
            Log.e(TAG, "Exception executing:" + url, e);
            return null;
        } catch (final SocketException e) {
            Log.e(TAG, "Exception executing:" + url, e);
            return null;
        } catch (final ClientProtocolException e) {
            Log.e(TAG, "Exception executing:" + url, e);
            return null;
        } catch (final IOException ioe) {
            if (ioe instanceof ConnectTimeoutException) {
                throw new ConnectTimeoutException(ioe.getMessage());
            }
            Log.e(TAG, "ioexception!");
            ioe.printStackTrace();
            return null;
        }
        return content;
    }

    public void addRequestHeaders(final HttpUriRequest postRequest) {
        addRequestHeaders(postRequest, JSON_CONTENT);
    }

    /**
     * Content-Type and Accept are both set to the same type.
     */
    public void addRequestHeaders(final HttpUriRequest postRequest, final String type) {
        postRequest.addHeader("Content-Type", type);
        postRequest.addHeader("Accept", type);
    }

    private InputStream sendRequest() {
        return sendRequest(null, JSON_CONTENT);
    }

    private InputStream sendRequest(final String postBody) {
        return sendRequest(postBody, JSON_CONTENT);
    }

    public void sendRequestOnly(final String postBody, final String contentType) {
        sendRequestOnly(postBody, contentType, POST);
    }

    public void sendRequestOnly(final int methodType) {
        sendRequestOnly(null, JSON_CONTENT, methodType);
    }

    public void sendRequestOnly(final String postBody, final String contentType, final int methodType) {
        sendRequestOnly(postBody, contentType, methodType, false, false);
    }

    public void sendRequestOnly(final String postBody, final String contentType, final int methodType,
                                final boolean timeOutNeeded, final boolean gzip) {
        // Resetting all three fields first means a failed or skipped send never leaves the
        // previous request's response, status or timeout behind.
        response = null;
        status = 0;
        connectTimeout = null;
        Log.d(TAG, "url: " + url);

        try {
            // This check only logs, with a RuntimeException attached for its stack trace; the
            // request still runs on the calling thread. A NoClassDefFoundError from the Looper
            // lookup is printed and the request goes ahead.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Log.e(TAG, "You are about to issue an HTTP request on the main thread: " + url
                        + " This is probably not what you want to do.", new RuntimeException());
            }
        } catch (final NoClassDefFoundError e1) {
            e1.printStackTrace();
        }
        if (postBody != null) {
            if (postBody.contains("Password")) {
                Log.d(TAG, "sending request for post body (hidden because password field is visible)");
            } else {
                Log.d(TAG, "sendrequestOnly. body is " + postBody);
            }
        }

        final DefaultHttpClient client = new DefaultHttpClient();
        // An empty url sends nothing and leaves response null and status 0.
        if (!url.equals("")) {
            try {
                if (timeOutNeeded) {
                    final HttpParams httpParameters = new BasicHttpParams();
                    final int timeoutConnection = DEFAULT_CONNECTION_TIMEOUT_MILLISECS;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    client.setParams(httpParameters);
                }
                final HttpUriRequest request;
                // A whitespace-only body counts as no body, so it takes the DELETE or GET branch.
                if ((postBody != null) && (postBody.trim().length() != 0)) {
                    if (methodType == PUT) {
                        request = new HttpPut(url);
                    } else {
                        request = new HttpPost(url);
                    }
                    // These are substring checks, so any url containing one of these extensions
                    // anywhere is sent without Content-Type and Accept headers.
                    if (!url.contains(".png") && !url.contains(".jpg") && !url.contains(".gif")
                            && !url.contains(".jpeg") && !url.contains(".zip")) {
                        addRequestHeaders(request, contentType);
                    }

                    // The casts hold because this branch builds only HttpPut or HttpPost.
                    // Expect-continue is switched off so the body goes out without waiting for a
                    // 100 Continue reply, and the entity is encoded as UTF-8.
                    if (gzip) {
                        ((HttpEntityEnclosingRequestBase) request).addHeader("Accept-Encoding", "gzip");
                    }
                    ((HttpEntityEnclosingRequestBase) request).getParams().setBooleanParameter(
                            "http.protocol.expect-continue", false);
                    final StringEntity stringEntity = new StringEntity(postBody, "UTF-8");
                    ((HttpEntityEnclosingRequestBase) request).setEntity(stringEntity);
                    if (postBody.contains("Password")) {
                        Log.d(TAG, "psot body is hidden since password is sent");
                    } else {
                        Log.d(TAG, "post body:" + postBody);
                    }
                    for (final Header h : ((HttpEntityEnclosingRequestBase) request).getAllHeaders()) {
                        Log.d(TAG, "header:" + h);
                    }

                    // Requests with a body run directly on the calling thread. A connect timeout
                    // here lands in the IOException handler and is not stored in connectTimeout.
                    response = client.execute(request);
                } else {
                    if (methodType == DELETE) {
                        request = new HttpDelete(url);
                    } else {
                        final HttpGet getRequest = new HttpGet(url);
                        if (gzip) {
                            getRequest.addHeader("Accept-Encoding", "gzip");
                        }
                        request = getRequest;
                    }
                    // For bodyless requests the headers are skipped when the url ends in one of
                    // these extensions, in any letter case, or contains ?w= or maxwidth=. For
                    // example, a url ending in .PNG gets no Accept header.
                    if ((Pattern.matches("([^\\s]+(.(?i)(jpg|png|gif|bmp|jpeg|zip))$)", url)) || url.contains("?w=")
                            || url.contains("maxwidth=")) {
                        // Do not include the header for requests loading
                        // images
                    } else {
                        addRequestHeaders(request, contentType);
                    }
                    // Bodyless requests go through the executor wrapper, the only path that
                    // records a connect timeout.
                    response = getHttpResponse(client, request);
                }
                // On an exception, response stays null and status stays 0.
                if (response != null) {
                    status = response.getStatusLine().getStatusCode();
                }
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (final ClientProtocolException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the request on a new single-thread executor and blocks on the future, so the caller
     * still waits for the whole exchange. The worker is shut down whether or not the wait
     * succeeded, and an interruption or a task failure returns null.
     */
    protected HttpResponse getHttpResponse(final DefaultHttpClient client, final HttpUriRequest request) {
        HttpResponse httpResponse = null;
        final Callable<HttpResponse> task = new Callable<HttpResponse>() {
            // Network errors inside the task are swallowed and yield a null response; a connect
            // timeout is kept for getReaderWithTimeout.
            HttpResponse response = null;

            public HttpResponse call() {
                try {
                    response = client.execute(request);
                } catch (final ConnectTimeoutException e) {
                    // Written on the worker thread; future.get on the caller's side makes the
                    // value visible before sendRequestForGzip reads it.
                    connectTimeout = e;
                } catch (final ClientProtocolException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                return response;
            }
        };

        // Execute the request on a single worker thread, wait for it and
        // shut the worker down afterwards
        final ExecutorService executor = Executors.newFixedThreadPool(1);

        final Future<HttpResponse> future = executor.submit(task);
        try {
            final HttpResponse result = future.get();
            httpResponse = result;
        } catch (final InterruptedException ex) {
            ex.printStackTrace();
        } catch (final ExecutionException ex) {
            ex.printStackTrace();
        }
        executor.shutdownNow();
        return httpResponse;
    }

    /**
     * Returns -1 when the Content-Length header is missing or not a whole number, and throws when
     * no response is stored.
     */
    public int getContentLength() {
        if (response == null) {
            throw new RuntimeException("No response object. Did you send a request?");
        }
        int contentLength = -1;
        final Header jsContentHeader;
        jsContentHeader = response.getFirstHeader("Content-Length");
        if (jsContentHeader != null) {
            try {
                contentLength = Integer.parseInt(jsContentHeader.getValue());
            } catch (final NumberFormatException e) {
            }
        }
        return contentLength;
    }

    public int getResponseStatus() {
        return status;
    }

    /**
     * A status other than 200 is only logged; the body is still returned, so error bodies stay
     * readable. Failures to open the entity return null.
     */
    public InputStream getResponseStream() {

        if (response == null) {
            throw new RuntimeException("No response object. Did you send a request?");
        }
        if (status != 200) {
            Log.d(TAG, "status not ok: " + status);
        }
        try {
            return response.getEntity().getContent();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private InputStream sendRequest(final String postBody, final String contentType) {
        return sendRequest(postBody, contentType, POST);
    }

    /**
     * Returns null when the send stored no response, for example on an empty url or a network
     * error, instead of letting getResponseStream throw.
     */
    private InputStream sendRequest(final String postBody, final String contentType, final int methodType) {
        InputStream response = null;

        sendRequestOnly(postBody, contentType, methodType);

        if (this.response != null) {
            response = getResponseStream();
        }
        return response;
    }

    /**
     * Times the gzip fetch in seconds, so 2500 ms gives a duration of 2.5, and reports it only in
     * the RuntimeException thrown when no stream came back. The reader decodes UTF-8.
     */
    public JsonReader getReader(final boolean timeout) throws ConnectTimeoutException, RuntimeException {
        long t1 = System.currentTimeMillis();
        final InputStream in = getGzip(timeout);
        t1 = System.currentTimeMillis() - t1;

        final double duration = t1 / 1000.0;

        if (in == null) {
            throw new RuntimeException("syncWebService input stream is null. unable to continue with sync. duration="
                    + duration);
        }

        System.currentTimeMillis();
        JsonReader reader;
        try {
            reader = new JsonReader(new InputStreamReader(in, "UTF8"));
        } catch (final UnsupportedEncodingException e) {
            // this would mean that UTF-8 is not supported, which
            // means the java implementation on that platform is
            // not up to the Java SDK specification
            throw new RuntimeException(e);
        }

        return reader;
    }

    public JsonReader getReader() throws ConnectTimeoutException, RuntimeException {
        return getReader(false);
    }

    /**
     * Same as getReader, but with the six-second connect timeout applied to the request.
     */
    public JsonReader getReaderWithTimeout() throws ConnectTimeoutException {
        return getReader(true);
    }

    /**
     * Holder that pairs a stream with an int error type and an optional JsonReader; the
     * constructor leaves the reader null until setJsonReader is called.
     */
    public static class ResponseObject {
        private InputStream response;
        private int errorType;
        private JsonReader jsonReader;

        public ResponseObject(final InputStream response, final int errorType) {
            this.response = response;
            this.errorType = errorType;
        }

        public InputStream getResponse() {
            return response;
        }

        public void setResponse(final InputStream response) {
            this.response = response;
        }

        public int getErrorType() {
            return errorType;
        }

        public void setErrorType(final int errorType) {
            this.errorType = errorType;
        }

        public JsonReader getJsonReader() {
            return jsonReader;
        }

        public void setJsonReader(final JsonReader jsonReader) {
            this.jsonReader = jsonReader;
        }
    }

}
