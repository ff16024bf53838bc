/*
 * Starts HTTP requests through a NativeHTTPTaskInstance. Each public method opens a connection for
 * the URL, sets the verb, adds any headers and starts the background transfer, then returns the
 * instance before the response arrives. Results are read later from that instance and its
 * callbacks. A malformed URL, or any failure while configuring or starting, is printed, logged
 * through AnalyticsHelper and turned into a null return.
 */
package com.torverel.ivorysdk.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class NativeHTTPModuleBridgeHelper
{
    //Initialize Kernel
    private boolean Initialize()
    {
        return true;
    }

    //Disable Kernel
    private void Disable()
    {

    }

    //============================================================================================
    //Member Functions
    private NativeHTTPTaskInstance GET(@NonNull String url, @Nullable HashMap<String,String> headers, @Nullable String parameters)
    {
        try
        {
            NativeHTTPTaskInstance taskInstance = new NativeHTTPTaskInstance(new URL(url));
            if(headers != null) taskInstance.AddHeaderFields(headers);
            // A null body means no output stream is opened, so the request goes out with the
            // connection's default verb, GET.
            taskInstance.StartTask(null);

            return taskInstance;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(exception);
        }

        return null;
    }

    public NativeHTTPTaskInstance PATCH(@NonNull String url, @Nullable HashMap<String,String> headers, @Nullable String parameters, @Nullable String method)
    {
        try
        {
            NativeHTTPTaskInstance taskInstance = new NativeHTTPTaskInstance(new URL(url));
            // PATCH goes through the reflective path in SetRequestMethod, because
            // HttpURLConnection.setRequestMethod rejects that verb.
            taskInstance.SetRequestMethod("PATCH");
            if(headers != null) taskInstance.AddHeaderFields(headers);
            // Null and empty parameters both send no body, so setDoOutput is never called; other
            // text is sent as UTF-8 bytes, e.g. "a=1" becomes 3 bytes.
            taskInstance.StartTask(parameters == null || parameters.isEmpty() ? null : parameters.getBytes(StandardCharsets.UTF_8));

            return taskInstance;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(exception);
        }

        return null;
    }

    public NativeHTTPTaskInstance POST(@NonNull String url, @Nullable HashMap<String,String> headers, @Nullable String parameters, @Nullable String method)
    {
        try
        {
            NativeHTTPTaskInstance taskInstance = new NativeHTTPTaskInstance(new URL(url));
            taskInstance.SetRequestMethod("POST");
            if(headers != null) taskInstance.AddHeaderFields(headers);
            taskInstance.StartTask(parameters == null || parameters.isEmpty() ? null : parameters.getBytes(StandardCharsets.UTF_8));

            return taskInstance;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(exception);
        }

        return null;
    }
}
