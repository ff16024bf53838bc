/*
 * Runs one HTTP request over an HttpURLConnection on its own background thread and reports each
 * stage to native callbacks on the main thread. Callers construct it, may add headers and set the
 * verb, then call StartTask once; the verb must be set before the connection connects. The worker
 * stores the response or error body in _data and moves _state from Suspended to Running to
 * Completed. Once the worker runs, the callbacks arrive as OnResponse and OnProgress updates on
 * success, or OnError on failure, with OnCompleted last in every case.
 */
package com.torverel.ivorysdk.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class NativeHTTPTaskInstance
{
    /**
     * GetState returns the ordinal, so the declaration order fixes the values: Running 0,
     * Suspended 1, Canceling 2, Completed 3.
     */
    private enum State { Running, Suspended, Canceling, Completed }

    //State
    private final HttpURLConnection _httpURLConnection;
    private State _state = State.Suspended;
    private byte[] _data = null;

    //Constructor
    NativeHTTPTaskInstance(@NonNull URL url) throws IOException
    {
        _httpURLConnection = (HttpURLConnection) url.openConnection();
    }

    //Getters
    byte[] GetData() { return _data; }
    /**
     * Decodes the body as UTF-8, and returns an empty string rather than null before any body is
     * stored.
     */
    String GetDataString() { return _data != null ? new String(_data, StandardCharsets.UTF_8) : ""; }
    byte GetState() { return (byte) _state.ordinal(); }

    //Member Functions
    void AddHeaderFields(@NonNull HashMap<String,String> fields)
    {
        for(Map.Entry<String,String> field : fields.entrySet())
        {
            _httpURLConnection.addRequestProperty(field.getKey(), field.getValue());
        }
    }

    /**
     * Writes the verb straight into HttpURLConnection's private method field, both on this
     * connection and, recursively, on any HttpURLConnection held in one of its declared fields, so
     * nested connection objects carry the same verb. Only fields declared on the runtime class are
     * scanned, not inherited ones.
     */
    void RecursiveSetRequestMethod(@NonNull String requestMethod, @NonNull HttpURLConnection httpURLConnection) throws NoSuchFieldException, IllegalAccessException
    {
        Field methodField = HttpURLConnection.class.getDeclaredField("method");
        methodField.setAccessible(true);

        for (Field field : httpURLConnection.getClass().getDeclaredFields())
        {
            if(HttpURLConnection.class.isAssignableFrom(field.getType()))
            {
                field.setAccessible(true);
                HttpURLConnection connection = (HttpURLConnection) field.get(httpURLConnection);
                if (connection != null)
                {
                    methodField.set(connection, requestMethod);
                    RecursiveSetRequestMethod(requestMethod, connection);
                }
            }
        }

        methodField.set(httpURLConnection, requestMethod);
    }

    void SetRequestMethod(@NonNull String requestMethod) throws NoSuchFieldException, IllegalAccessException, ProtocolException
    {
        // Only PATCH bypasses setRequestMethod. Before the reflective write, it reads
        // URLConnection's connected field to keep the already-connected check.
        if(requestMethod.equals("PATCH"))
        {
            Field connectedField = URLConnection.class.getDeclaredField("connected");
            connectedField.setAccessible(true);

            if(connectedField.getBoolean(_httpURLConnection))
            {
                throw new ProtocolException("Can't reset method: already connected");
            }
            else
            {
                RecursiveSetRequestMethod(requestMethod, _httpURLConnection);
            }
        }
        else
        {
            _httpURLConnection.setRequestMethod(requestMethod);
        }
    }

    void StartTask(@Nullable byte[] data) throws IllegalStateException, RejectedExecutionException, NullPointerException, ProtocolException, NoSuchFieldException, IllegalAccessException
    {
        if(data != null)
        {
            // The verb is saved before setDoOutput and applied again after it, so a PATCH or POST
            // chosen earlier survives enabling output.
            String requestMethod = _httpURLConnection.getRequestMethod();
            _httpURLConnection.setDoOutput(true); //OutputStream opens and sets request method to POST
            SetRequestMethod(requestMethod);
        }

        // Each task gets a fresh single-thread executor; the shutdown call below lets its thread
        // end once this one job finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Every callback is posted to the main looper, so callbacks run on the main thread in the
        // order they were posted.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            try
            {
                _httpURLConnection.connect();

                _state = State.Running;

                if(data != null)
                {
                    OutputStream outputStream = _httpURLConnection.getOutputStream();
                    outputStream.write(data);
                    outputStream.flush();
                }

                int responseCode = _httpURLConnection.getResponseCode();
                String urlString = _httpURLConnection.getURL().toString();
                // Fires before the body is read, passing an empty MIME type, the final URL and the
                // status code.
                handler.post(() -> OnResponse("", urlString, responseCode));

                // For status codes of 400 and above, HttpURLConnection throws here, which sends
                // control to the error branch.
                InputStream inputStream = _httpURLConnection.getInputStream();

                // This is -1 when the server sends no Content-Length, and that value is passed on
                // unchanged as the expected total.
                long contentLength = _httpURLConnection.getContentLengthLong();
                handler.post(() -> OnProgress(0L, contentLength));

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) > 0)
                {
                    byteArrayOutputStream.write(buffer, 0, length);

                    long totalLength = byteArrayOutputStream.size();
                    // Reports the running total, e.g. a 10000-byte body read in full 4096-byte
                    // chunks posts 4096, 8192 and then 10000. The total is copied to a local so
                    // each lambda keeps its own count.
                    handler.post(() -> OnProgress(totalLength, contentLength));
                }
                _data = byteArrayOutputStream.toByteArray();
            }
            catch (Exception e)
            {
                try
                {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // If there is no error stream, this is null and the read throws. The inner
                    // catch then prints both traces and posts OnError with status -1 and the
                    // first exception, before OnCompleted.
                    InputStream inputStream = _httpURLConnection.getErrorStream();
                    int length;
                    while ((length = inputStream.read(buffer)) > 0)
                    {
                        byteArrayOutputStream.write(buffer, 0, length);
                    }
                    _data = byteArrayOutputStream.toByteArray();

                    long responseCode = _httpURLConnection.getResponseCode();
                    String responseMessage = _httpURLConnection.getResponseMessage();
                    // Reports the server's status and reason phrase, with _data holding the error
                    // body, e.g. 404 with the page the server returned.
                    handler.post(() -> OnError(responseCode, responseMessage));
                }
                catch (Exception exception)
                {
                    e.printStackTrace();
                    exception.printStackTrace();
                    handler.post(() -> OnError(-1, e.toString()));
                }
            }
            finally
            {
                // Runs on every path, so the connection is released, the state reaches Completed,
                // and OnCompleted is queued after any earlier callback.
                _httpURLConnection.disconnect();
                _state = State.Completed;
                handler.post(this::OnCompleted);
            }
        });
        executor.shutdown();
    }

    //============================================================================================
    //Callbacks
    private native void OnResponse(String mimeType, String urlString, long expectedContentLength);
    private native void OnProgress(long bytesReceived, long bytesExpectedToReceive);
    private native void OnCompleted();
    private native void OnError(long statusCode, String description);
}
