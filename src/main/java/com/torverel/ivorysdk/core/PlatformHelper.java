/*
 * Links the Android application to the rest of the SDK through a single enum instance.
 * Initialize(Application, List) registers it for activity-lifecycle and component callbacks, and
 * from then on it tracks which whitelisted activity is current and turns lifecycle and
 * configuration transitions into Ivory_Java.Instance.Events system events such as launch, focus,
 * background and orientation changes. Around that shared state it offers helpers for file reading
 * and writing, a move-through-document-picker flow, SharedPreferences-backed persistent values,
 * clipboard, device and locale queries, advertising and app-set identifiers, dialogs, URLs and
 * intent routing. Many helpers read _application or the current activity, so Initialize must run
 * first. The move-file flow spans MoveFileDialog and onActivityResult, which share the static
 * IVORY_MOVING_FILE_PATH.
 */
package com.torverel.ivorysdk.core;

import static android.text.Html.FROM_HTML_MODE_LEGACY;
import static android.text.InputType.TYPE_CLASS_TEXT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum, so Instance exists once per class loader, and both the lifecycle
 * registration and the ComponentCallbacks2 registration point at this one object and its fields.
 */
public enum PlatformHelper implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{
    Instance;

    /**
     * Deep-link host checked by HandleIntent: a data URI whose host equals this string exactly is
     * passed to the console's deep-link handler instead of being treated as a notification.
     */
    public static final String INTENT_HOST_NAME = "isdk";
    private static final String LOG_TAG = "IvorySDK";
    /**
     * Passed to startActivityForResult by MoveFileDialog and matched in onActivityResult; results
     * that carry any other request code are ignored by this class.
     */
    public static final int IVORY_MOVE_FILE_DIALOG_REQUEST_CODE = 17057;
    /**
     * Source path of the pending move, shared by MoveFileDialog and HandleActivityWriteIntent.
     * Only one move can be pending, since a second MoveFileDialog overwrites it, and
     * HandleActivityWriteIntent resets it to empty once a result arrives.
     */
    public static String IVORY_MOVING_FILE_PATH = "";


    /**
     * Mirrors the platform lifecycle callbacks for other SDK parts, but listeners are called only
     * for whitelisted activities, and only after this class has updated its own tracking fields
     * for that event.
     */
    public interface IvoryActivityLifecycleListener
    {
        void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle);
        void OnActivityDestroyed(@NonNull Activity activity);
        void OnActivityPaused(@NonNull Activity activity);
        void OnActivityResumed(@NonNull Activity activity);
        void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle);
        void OnActivityStarted(@NonNull Activity activity);
        void OnActivityStopped(@NonNull Activity activity);
    }

    /**
     * Callback handed to the consent flows started by StartConsentProcess and
     * StartTosPpConsentProcess.
     */
    public interface CompletionListener
    {
        void invoke(String success);
    }

    /**
     * Declaration order matters, because GetLogLevel indexes values() with the integer from
     * GetLogLevelNative: None=0, Error=1, Warning=2, All=3.
     */
    public enum LogLevel
    {
        None,
        Error,
        Warning,
        All
    }

    /**
     * GetDeviceType returns the ordinal, so callers see 0 for Unknown, 1 for Phone and 2 for
     * Tablet; reordering the constants changes those numbers.
     */
    public enum DeviceType
    {
        Unknown,
        Phone,
        Tablet
    }

    /**
     * GetDeviceOrientationType returns the ordinal: 0 for Unknown, 1 for Portrait, 2 for
     * Landscape.
     */
    public enum DeviceOrientationType
    {
        Unknown,
        Portrait,
        Landscape
    }

    /**
     * Set once in Initialize from the physical screen diagonal; it stays Unknown if Initialize
     * never ran or no WindowManager was available.
     */
    private DeviceType _deviceType = DeviceType.Unknown;
    /**
     * Seeded in Initialize from the display rotation and then kept current by
     * onConfigurationChanged, which compares against it to decide whether the orientation really
     * changed.
     */
    private DeviceOrientationType _deviceOrientationType = DeviceOrientationType.Unknown;
    private Application _application = null;
    /**
     * The whitelisted activity used for UI work. It is set on the first whitelisted create, or
     * when a different whitelisted activity resumes, and cleared when that activity is destroyed.
     */
    private Activity _activity = null;
    /**
     * The last resumed activity of any kind, whitelisted or not; cleared when that same activity
     * stops. The debug overlay and the GL ES query use it.
     */
    private Activity _resumedActivity = null;
    /**
     * Local class names of the activities this class tracks. Lifecycle callbacks return early for
     * other activities, except for the _resumedActivity bookkeeping in resumed and stopped.
     */
    private List<String> _activityWhitelist = null;
    /**
     * Whitelisted activities between create and destroy, in creation order, with no duplicates;
     * GetActivity falls back to the last entry.
     */
    private ArrayList<Activity> _activities = new ArrayList<>();
    private ArrayList<IvoryActivityLifecycleListener> _ivoryActivityLifecycleListeners = new ArrayList<IvoryActivityLifecycleListener>();
    /**
     * True after the current activity stops without a configuration change, and false again when
     * it next starts; this chooses between the launch and from-background events.
     */
    private boolean _applicationIsInBackground = false;
    /**
     * Set when an orientation change will recreate the activity, so that the recreated instance
     * attaches the layout listener in onActivityResumed and emits OrientationChanged there.
     */
    private boolean _orientationWillChange = false;
    /**
     * Set while the current activity is being torn down for a configuration change. It suppresses
     * the launch, gain-focus and lose-focus events until the recreated instance resumes and clears
     * it.
     */
    private boolean _activityWillRecreate = false;

    /**
     * The four log wrappers map to verbose, info, warning and error, all under LOG_TAG.
     */
    private void Log(@NonNull String msg)
    {
        Log.v(LOG_TAG, msg);
    }

    private void LogInfo(@NonNull String msg)
    {
        Log.i(LOG_TAG, msg);
    }

    private void LogWarning(@NonNull String msg)
    {
        Log.w(LOG_TAG, msg);
    }

    private void LogError(@NonNull String msg)
    {
        Log.e(LOG_TAG, msg);
    }

    /**
     * The native core is not here: Ivory_Java stands in for it, and the two without a Java caller
     * stay native.
     */
    public void LogInfoNative(@NonNull String msg) { LogInfo(msg); }
    public void LogWarningNative(@NonNull String msg) { LogWarning(msg); }
    public void LogErrorNative(@NonNull String msg) { LogError(msg); }
    private void Initialize(@NonNull Application application) {}
    private void AddUserData(@NonNull String k, @NonNull String v) {}
    /**
     * Reports Warning's ordinal, 2, so GetLogLevel resolves to LogLevel.Warning.
     */
    private int GetLogLevelNative() { return LogLevel.Warning.ordinal(); }
    /**
     * Wall-clock milliseconds since the Unix epoch; the value jumps if the system time is changed.
     */
    public long GetSystemTimestamp() { return System.currentTimeMillis(); }
    public void StartConsentProcess(@NonNull CompletionListener callback) { Ivory_Java.Instance.Consents.StartConsentProcess(callback); }
    public native void HandleBroadcastWithArguments(@NonNull String action, @NonNull String arguments);
    /**
     * Reads the flag that GrantTosPpConsent writes; false when the key was never set or holds a
     * non-boolean value.
     */
    public boolean HasTosPpConsent() { return GetPersistentData("tos_pp_consent", false); }
    public native void StartTosPpConsentProcess(@NonNull CompletionListener callback);
    /**
     * Stored with apply(), yet HasTosPpConsent sees it at once, because SharedPreferences updates
     * its in-memory map before the background disk write.
     */
    public void GrantTosPpConsent() { SetPersistentData("tos_pp_consent", true); }

    /**
     * Shows each whitelisted activity name under a collapsible debug header; the list is read only
     * while the header is expanded.
     */
    public void RenderDebug()
    {
        if (Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Activity White List"))
        {
            for (int i = 0; i < _activityWhitelist.size(); ++i)
            {
                Ivory_Java.Instance.Debug.ImGuiText(_activityWhitelist.get(i));
            }
        }
    }

    /**
     * Posts r through the current activity; runOnUiThread runs it at once when called on the UI
     * thread. With no _activity, or a null r, nothing runs and nothing is logged.
     */
    public void RunOnUiThread(Runnable r)
    {
        if (_activity != null && r != null)
        {
            _activity.runOnUiThread(r);
        }
    }

    /**
     * Sends a broadcast with this action and the string in the extra "arguments". It is dropped
     * silently when GetActivity finds no activity or the activity is finishing.
     */
    public void BroadcastAction(@NonNull String action, @NonNull String arguments)
    {
        Activity currActivity = Instance.GetActivity();
        if (currActivity != null && !currActivity.isFinishing())
        {
            Intent intent = new Intent(action);
            intent.putExtra("arguments", arguments);
            currActivity.sendBroadcast(intent);
        }
    }

    /**
     * Reads the whole file into memory in 1 KB chunks; the path is used exactly as given to File.
     */
    public byte[] LoadBinaryFile(@NonNull String appRelativePath)
    {
        try
        {
            File file = new File(appRelativePath);
            FileInputStream fileInputStream = new FileInputStream(file);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int read;

            try
            {
                // read returns -1 only at end of file. A chunk can hold fewer than 1024 bytes, so
                // only the returned count is copied.
                while ((read = fileInputStream.read(buffer)) != -1)
                {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            }
            finally
            {
                // Closed in finally so the stream is released even when a read throws; that
                // exception then reaches the outer catch.
                fileInputStream.close();
            }

            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception e)
        {
            LogErrorNative("Exception when reading binary file:\n" + e.getMessage());
            // Null on any failure, including a missing file, while an empty file yields a
            // zero-length array, so callers can tell the two apart.
            return null;
        }
    }

    /**
     * Same read loop as LoadBinaryFile, decoded as UTF-8; it returns an empty string on failure,
     * so a missing file and an empty file look the same to callers.
     */
    public String LoadTextFile(@NonNull String appRelativePath)
    {
        try
        {
            File file = new File(appRelativePath);
            FileInputStream fileInputStream = new FileInputStream(file);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int read;

            try
            {
                while ((read = fileInputStream.read(buffer)) != -1)
                {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            }
            finally
            {
                fileInputStream.close();
            }

            return byteArrayOutputStream.toString("UTF-8");
        }
        catch (Exception e)
        {
            LogErrorNative("Exception when reading text file:\n" + e.getMessage());
            return "";
        }
    }

    /**
     * Creates any missing parent directories, then replaces the file's contents. It needs
     * _application to be set by Initialize even though the path does not use it; errors are
     * logged, not thrown.
     */
    public void SaveBinaryFile(@NonNull String appRelativePath, @NonNull byte[] data)
    {
        if (_application != null)
        {
            try
            {
                File file = new File(appRelativePath);
                file.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(file);
                try
                {
                    outputStream.write(data);
                }
                catch (Exception e)
                {
                    LogErrorNative("SaveTextFile failed: " + e.toString());
                }
                finally
                {
                    // close runs even when write failed; an IOException from close lands in the
                    // outer catch.
                    outputStream.close();
                }
            }
            catch (IOException e)
            {
                LogErrorNative("SaveTextFile failed: " + e.toString());
            }
        }
        else
        {
            LogErrorNative("SaveTextFile failed. _activity is null");
        }
    }

    /**
     * String.getBytes() uses the platform default charset, which is UTF-8 on Android, so the
     * result round-trips through LoadTextFile.
     */
    public void SaveTextFile(@NonNull String appRelativePath, @NonNull String data)
    {
        SaveBinaryFile(appRelativePath, data.getBytes());
    }

    /**
     * Deletes only when FileExists reports the path; File.delete removes a directory only when it
     * is empty.
     */
    public void DeleteFile(@NonNull String absolutePath)
    {
        try
        {
            if (FileExists(absolutePath))
            {
                File file = new File(absolutePath);
                file.delete();
            }
        }
        catch (Exception e)
        {
            LogErrorNative(e.getMessage());
        }
    }

    /**
     * Any exception from File is logged and reported as false, so false covers both absence and
     * errors.
     */
    public boolean FileExists(@NonNull String absolutePath)
    {
        try
        {
            File file = new File(absolutePath);
            if (file.exists())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            LogErrorNative(e.getMessage());
        }

        return false;
    }

    /**
     * Opens the system save-document picker, titled with the file's name. The chosen location
     * comes back later through onActivityResult under IVORY_MOVE_FILE_DIALOG_REQUEST_CODE. When
     * there is no usable activity or the file does not exist, nothing happens and no event is
     * emitted.
     */
    public void MoveFileDialog(@NonNull String absolutePath)
    {
        Activity currActivity = Instance.GetActivity();
        if (currActivity != null && !currActivity.isFinishing())
        {
            File file = new File(absolutePath);
            if (file.exists())
            {
                // Stored before the picker starts, because the result intent carries only the
                // destination URI and not the source path.
                IVORY_MOVING_FILE_PATH = absolutePath;

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type, so the picker offers every writable location; CATEGORY_OPENABLE
                // limits it to URIs that can be opened as streams.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, file.getName());
                currActivity.startActivityForResult(intent, IVORY_MOVE_FILE_DIALOG_REQUEST_CODE);
            }
        }
    }

    // Writes the pending file to the location picked in the move dialog, then removes the original.
    private void HandleActivityWriteIntent(Activity activity, int resultCode, Intent data)
    {
        JSONObject json = new JSONObject();

        // A cancelled picker, a missing result intent or a null activity all count as cancelled
        // and emit MoveDialogCancelled with the source path. If LoadBinaryFile returns null, no
        // event is emitted, but the pending path is still cleared at the end.
        if (resultCode == Activity.RESULT_OK && data != null && activity != null)
        {
            byte[] bytes = LoadBinaryFile(IVORY_MOVING_FILE_PATH);
            if (bytes != null)
            {
                try
                {
                    // getData() is the document URI the user picked; the content resolver opens it
                    // as a stream even when it lies outside app storage.
                    OutputStream outputStream = activity.getContentResolver().openOutputStream(data.getData());
                    if (outputStream == null)
                    {
                        throw new IOException("No output stream for the chosen destination");
                    }
                    try
                    {
                        outputStream.write(bytes);
                    }
                    finally
                    {
                        outputStream.close();
                    }

                    // The source is deleted only after the copy was written and closed, so a
                    // failed write leaves the original in place; copying and then deleting is what
                    // makes this a move.
                    File file = new File(IVORY_MOVING_FILE_PATH);
                    if (file.exists())
                    {
                        file.delete();
                    }

                    try
                    {
                        json.put("absolute_path", IVORY_MOVING_FILE_PATH);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Ivory_Java.AnalyticsHelper.LogException(e);
                    }

                    // The success payload names only the source path, for example
                    // {"absolute_path":"<source>"}, because the destination is a content URI.
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogSuccessful, json.toString());
                }
                catch (IOException e)
                {
                    // A failed open, write or close emits MoveDialogFailed carrying both the
                    // source path and the exception message.
                    LogErrorNative(e.getMessage());

                    try
                    {
                        json.put("absolute_path", IVORY_MOVING_FILE_PATH);
                        json.put("error", e.getMessage());
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                        Ivory_Java.AnalyticsHelper.LogException(e1);
                    }

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogFailed, json.toString());
                }
            }
        }
        else
        {
            try
            {
                json.put("absolute_path", IVORY_MOVING_FILE_PATH);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Ivory_Java.AnalyticsHelper.LogException(e);
            }

            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogCancelled, json.toString());
        }

        // Reset after every outcome, so a later result with the same request code cannot reuse an
        // old path.
        IVORY_MOVING_FILE_PATH = "";
    }

    /**
     * The user-visible release string, such as "14", not the API level number.
     */
    @NonNull
    public String GetDeviceOSVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so for example "hi"
     * encodes to "aGk=\n". The empty string is returned only if UTF-8 were unsupported.
     */
    public String Base64Encode(@NonNull String in)
    {
        try
        {
            return Base64.encodeToString(in.getBytes("UTF-8"), Base64.DEFAULT);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        return "";
    }

    public String GetThreadName()
    {
        return Thread.currentThread().getName();
    }

    /**
     * Walks the current thread's stack top-down and skips every frame up to and including the
     * first one whose text contains "GetCallstackFromValue". The stack-capture frames above this
     * method are skipped with it, so the result starts at this method's caller, one frame per
     * line, each ending in "\n".
     */
    public String GetCallstackFromValue(@NonNull String value)
    {
        StringBuilder callstack = new StringBuilder();

        boolean doAppendLines = true;

        for (StackTraceElement ste : Thread.currentThread().getStackTrace())
        {
            if (doAppendLines == false)
            {
                callstack.append(ste.toString());
                callstack.append("\n");
            }
            else
            {
                if (ste.toString().contains("GetCallstackFromValue"))
                {
                    doAppendLines = false;
                }
            }
        }

        return callstack.toString();
    }

    /**
     * Renames only the calling thread; the new name shows in GetThreadName and in logs from that
     * thread.
     */
    public void SetThreadName(@NonNull String value)
    {
        Thread.currentThread().setName(value);
    }

    /**
     * Every getter reads the default SharedPreferences of _application. A value stored under the
     * key with another type makes SharedPreferences throw ClassCastException, which is turned into
     * defaultValue, so a type mismatch reads as absent.
     */
    public boolean GetPersistentData(@NonNull String key, boolean defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (preferences != null)
        {
            try
            {
                return preferences.getBoolean(key, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public int GetPersistentData(@NonNull String key, int defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (preferences != null)
        {
            try
            {
                return preferences.getInt(key, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public long GetPersistentData(@NonNull String key, long defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (preferences != null)
        {
            try
            {
                return preferences.getLong(key, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public float GetPersistentData(@NonNull String key, float defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (preferences != null)
        {
            try
            {
                return preferences.getFloat(key, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * SharedPreferences has no double type, so the double is kept as its raw 64-bit pattern in a
     * long. The default goes through the same conversion, so an absent key returns defaultValue
     * bit-for-bit. Example: 1.0 is stored as the long 0x3FF0000000000000 and decodes back to 1.0.
     * A key written by the long overload reads here as the double with the same bits.
     */
    public double GetPersistentData(@NonNull String key, double defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (preferences != null)
        {
            try
            {
                return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToRawLongBits(defaultValue)));
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public String GetPersistentData(@NonNull String key, @NonNull String defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if (preferences != null)
        {
            try
            {
                return preferences.getString(key, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Every setter uses apply(): the in-memory map changes at once, so later getters see the
     * value, and the disk write happens in the background.
     */
    public void SetPersistentData(@NonNull String key, boolean value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putBoolean(key, value).apply();
    }

    public void SetPersistentData(@NonNull String key, int value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putInt(key, value).apply();
    }

    public void SetPersistentData(@NonNull String key, float value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putFloat(key, value).apply();
    }

    public void SetPersistentData(@NonNull String key, long value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(key, value).apply();
    }

    /**
     * The bits go in as a long to match the double getter; for such a key, HasPersistentData is
     * true and the scan in Initialize reports its type as "Long".
     */
    public void SetPersistentData(@NonNull String key, double value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public void SetPersistentData(@NonNull String key, @NonNull String value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putString(key, value).apply();
    }

    /**
     * Returns true only when the key was present; the removal is applied asynchronously but is
     * visible to later reads at once.
     */
    public boolean DeletePersistentData(@NonNull String key)
    {
        if (HasPersistentData(key))
        {
            PreferenceManager.getDefaultSharedPreferences(_application).edit().remove(key).apply();
            return true;
        }

        return false;
    }

    public boolean HasPersistentData(@NonNull String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(_application).contains(key);
    }

    /**
     * Checks only whether the key exists, whatever its value; Legacy_HasGDPRConsent reads the
     * stored boolean, false when absent.
     */
    public boolean Legacy_IsGDPRConsentSet()
    {
        return HasPersistentData("has_gdpr_consent");
    }

    public boolean Legacy_HasGDPRConsent()
    {
        return GetPersistentData("has_gdpr_consent", false);
    }

    /**
     * Uses the application context, so it works without an activity; the clip holds a single
     * plain-text item under a fixed label.
     */
    public void CopyToClipboard(@NonNull String value)
    {
        ClipboardManager clipboard = (ClipboardManager)_application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData          clip      = ClipData.newPlainText("IvorySDK Clipboard", value);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns the first clip item coerced to text, or an empty string when there is no clip, no
     * item or no text. When the platform withholds the clipboard from the app, getPrimaryClip is
     * null and the result is empty too.
     */
    public String GetClipboardText()
    {
        ClipboardManager clipboard = (ClipboardManager)_application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData          clip      = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0)
        {
            CharSequence text = clip.getItemAt(0).coerceToText(_application);
            if (text != null)
            {
                return text.toString();
            }
        }

        return "";
    }

    /**
     * The zone ID, such as "America/New_York", not a numeric offset.
     */
    public String GetTimezone()
    {
        return TimeZone.getDefault().getID();
    }

    public int GetDeviceType()
    {
        return _deviceType.ordinal();
    }

    public int GetDeviceOrientationType()
    {
        return _deviceOrientationType.ordinal();
    }

    /**
     * The default locale's region in lower case, for example "US" becomes "us"; empty when the
     * locale has no region.
     */
    @NonNull
    public String GetDeviceCountryCode()
    {
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Taken from the system resources' first locale, so it reflects the device language list
     * rather than any app-level locale; for example "en".
     */
    @NonNull
    public String GetDeviceLanguageCode()
    {
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Reads the "google_idfv" entry that the App Set callback in Initialize writes; until that
     * callback has run, it returns whatever UserProfile already held for the key.
     */
    @NonNull
    public String GetVendorIdentifier()
    {
        return Ivory_Java.Instance.UserProfile.GetString("google_idfv");
    }

    /**
     * Blocking Play services call that prefers the activity as context and falls back to the
     * application. Any exception is logged and yields an empty string.
     */
    public String GetAppTrackingIdentifier()
    {
        try
        {
            return AdvertisingIdClient
                           .getAdvertisingIdInfo(_activity != null ? _activity : _application)
                           .getId();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        return "";
    }

    /**
     * True when the user has not limited ad tracking; any failure reports false, which callers
     * read as no consent.
     */
    public boolean HasAppTrackingConsent()
    {
        try
        {
            return !AdvertisingIdClient
                            .getAdvertisingIdInfo(_activity != null ? _activity : _application)
                            .isLimitAdTrackingEnabled();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        return false;
    }

    /**
     * Returns the live list rather than a copy, so later lifecycle callbacks change what the
     * caller holds.
     */
    @NonNull
    public ArrayList<Activity> GetActivities()
    {
        return _activities;
    }

    /**
     * Prefers _activity; otherwise the most recently created whitelisted activity that is still
     * alive; null when none exists.
     */
    @Nullable
    public Activity GetActivity()
    {
        return _activity != null ? _activity : (!_activities.isEmpty() ? _activities.get(_activities.size() - 1) : null);
    }
    
    @NonNull
    public String GetApplicationDomainIdentifier()
    {
        return _application.getPackageName();
    }
    
    @NonNull
    public String GetApplicationName()
    {
        // The label comes from the application info through the package manager, so it is the
        // localized manifest label.
        return _application.getApplicationInfo().loadLabel(GetApplication().getPackageManager()).toString();
    }

    /**
     * "<filesDir>/ivory/" with a trailing separator, so callers can append a file name directly;
     * the directory itself is not created here.
     */
    public String GetIvoryDirectory()
    {
        return GetApplication().getFilesDir() + File.separator + "ivory" + File.separator;
    }
    
    public String GetApplicationRootDirectory()
    {
        return GetApplication().getFilesDir() + File.separator;
    }

    /**
     * Converts the integer from GetLogLevelNative back into the enum through its ordinal; here
     * that is 2, which gives Warning.
     */
    public LogLevel GetLogLevel()
    {
        return LogLevel.values()[GetLogLevelNative()];
    }

    /**
     * Formats as versionName(versionCode), for example "2.3.1(45)"; empty if the package lookup
     * fails.
     */
    @NonNull
    public String GetApplicationVersion()
    {
        try
        {
            PackageInfo info = _application.getPackageManager().getPackageInfo(GetApplication().getPackageName(), 0);
            return String.format(Locale.getDefault(), "%s(%d)", info.versionName, info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        return "";
    }

    /**
     * Reads a manifest meta-data entry through the current activity's package info. Any value type
     * is returned through toString, so an integer 5 becomes "5"; the result is empty when there is
     * no activity, no meta-data or no such key.
     */
    public String GetManifestValue(@NonNull String s)
    {
        Context activity = GetActivity();

        if (activity != null)
        {
            try
            {
                ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle          b   = app.metaData;
                Object          o   = b != null ? b.get(s) : null;

                if (o != null)
                {
                    return o.toString();
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                Ivory_Java.AnalyticsHelper.LogException(e);
            }
        }

        return "";
    }

    /**
     * Ignores a listener that is already registered. Listeners are called in registration order,
     * and none may add or remove listeners from inside a callback, because the for-each loops over
     * this ArrayList would then throw ConcurrentModificationException.
     */
    public void AddIvoryActivityLifecycleListener(IvoryActivityLifecycleListener listener)
    {
        if (!_ivoryActivityLifecycleListeners.contains(listener))
        {
            _ivoryActivityLifecycleListeners.add(listener);
        }
    }

    public void RemoveIvoryActivityLifecycleListener(IvoryActivityLifecycleListener listener)
    {
        _ivoryActivityLifecycleListeners.remove(listener);
    }

    @NonNull
    public Application GetApplication()
    {
        return _application;
    }

    /**
     * Uses the last resumed activity only to reach ActivityManager, and returns 0 when none is
     * resumed. ConfigurationInfo keeps the major version in the upper 16 bits, so the fallback
     * 0x00010000 reads as GL ES 1.0.
     */
    public int GetReqGlEsVersion()
    {
        if (_resumedActivity == null)
        {
            return 0;
        }

        ConfigurationInfo info = ((ActivityManager)_resumedActivity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        return info.reqGlEsVersion != ConfigurationInfo.GL_ES_VERSION_UNDEFINED ? info.reqGlEsVersion : 0x00010000;
    }

    /**
     * Sets up this instance. The whitelist is stored on every call, but registration, device
     * classification, the background identifier work and the one-argument Initialize run only on
     * the first call.
     */
    void Initialize(@NonNull Application application, @NonNull List<String> activityWhitelist)
    {
        // Replaced on every call, so a later call still changes which activities are tracked.
        _activityWhitelist = activityWhitelist;

        // Guards the one-time setup; later calls with a different Application leave the first one
        // registered.
        if (_application == null)
        {
            _application = application;
            _application.registerComponentCallbacks(this);
            _application.registerActivityLifecycleCallbacks(this);

            WindowManager w = (WindowManager)_application.getSystemService(Context.WINDOW_SERVICE);
            if (w != null)
            {
                DisplayMetrics dm = new DisplayMetrics();
                w.getDefaultDisplay().getMetrics(dm);

                // Height and width in inches, whose squares are compared with 49, which means a
                // diagonal of at least 7 inches makes a tablet. Example: 1080x2340 px at 400 dpi
                // gives 5.85 and 2.7 inches, 34.2 + 7.3 = 41.5, so Phone; 1600x2560 px at 300 dpi
                // gives 8.53 and 5.33 inches, 72.8 + 28.4 = 101.2, so Tablet.
                float a = dm.heightPixels / dm.ydpi;
                float b = dm.widthPixels / dm.xdpi;

                _deviceType = a * a + b * b >= 49 ? DeviceType.Tablet : DeviceType.Phone;

                // Maps the rotation from the display's natural orientation: 0 and 180 become
                // Portrait, 90 and 270 become Landscape, and anything else becomes Unknown.
                switch (w.getDefaultDisplay().getRotation())
                {
                    case Surface.ROTATION_0:
                    {
                        _deviceOrientationType = DeviceOrientationType.Portrait;
                        break;
                    }
                    case Surface.ROTATION_90:
                    {
                        _deviceOrientationType = DeviceOrientationType.Landscape;
                        break;
                    }
                    case Surface.ROTATION_180:
                    {
                        _deviceOrientationType = DeviceOrientationType.Portrait;
                        break;
                    }
                    case Surface.ROTATION_270:
                    {
                        _deviceOrientationType = DeviceOrientationType.Landscape;
                        break;
                    }
                    default:
                    {
                        _deviceOrientationType = DeviceOrientationType.Unknown;
                        break;
                    }
                }
            }

            // A single worker thread runs the preference scan and the blocking advertising-id
            // lookup off the calling thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // Reports each stored key with its value's type name. Values of types other than
                // the six checked, such as string sets, match no branch and are not reported.
                for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(_application).getAll().entrySet())
                {
                    if (entry != null && entry.getValue() != null)
                    {
                        Class c = entry.getValue().getClass();

                        if (c.equals(Boolean.class))
                        {
                            AddUserData(entry.getKey(), "Boolean");
                        }
                        else if (c.equals(Integer.class))
                        {
                            AddUserData(entry.getKey(), "Integer");
                        }
                        else if (c.equals(Long.class))
                        {
                            AddUserData(entry.getKey(), "Long");
                        }
                        else if (c.equals(Float.class))
                        {
                            AddUserData(entry.getKey(), "Float");
                        }
                        else if (c.equals(Double.class))
                        {
                            AddUserData(entry.getKey(), "Double");
                        }
                        else if (c.equals(String.class))
                        {
                            AddUserData(entry.getKey(), "String");
                        }
                    }
                }

                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_application);
                    // An empty advertising id is stored as the literal string "NULL", so the
                    // consent side always receives a non-empty value.
                    Ivory_Java.Instance.Consents.SetConsentId("advertising_id", !adInfo.getId().isEmpty() ? adInfo.getId() : "NULL");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Ivory_Java.AnalyticsHelper.LogException(e);
                }

                // The App Set ID arrives asynchronously through a Play services Task; only success
                // is handled, so on failure "google_idfv" keeps its previous value.
                AppSetIdClient client = AppSet.getClient(_application);
                Task<AppSetIdInfo> task = client.getAppSetIdInfo();

                task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>()
                {
                    @Override
                    public void onSuccess(AppSetIdInfo appSetIdInfo)
                    {
                        Ivory_Java ivory = Ivory_Java.Instance;
                        // Writes only when the id differs from the stored one, which avoids a
                        // redundant profile update on each start.
                        if (!ivory.UserProfile.GetString("google_idfv").equals(appSetIdInfo.getId()))
                        {
                            ivory.UserProfile.SetString("google_idfv", appSetIdInfo.getId());
                        }
                    }
                });

            });
            // Lets the queued task finish and then lets the worker thread end; it does not wait
            // for completion here.
            executor.shutdown();

            // Runs the one-argument Initialize once, right after the worker has been started.
            Initialize(_application);
        }
    }

    /**
     * The static rectangle is always updated, so a debug fragment created later picks it up. A
     * live fragment is relaid out on the UI thread, which RunOnUiThread skips when there is no
     * _activity.
     */
    public void SetIvoryDebugRect(float x, float y, float w, float h)
    {
        IvoryDebugFragment._x = x;
        IvoryDebugFragment._y = y;
        IvoryDebugFragment._w = w;
        IvoryDebugFragment._h = h;

        if (IvoryDebugFragment.instance != null)
        {
            RunOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    IvoryDebugFragment.instance.SetGLSurfaceViewRect();
                }
            });
        }
    }

    /**
     * Pops the back-stack entry named "IvoryDebug" that ShowIvoryDebug adds, including that entry
     * itself; this does nothing unless the resumed activity is a FragmentActivity.
     */
    public void HideIvoryDebug()
    {
        if (_resumedActivity != null)
        {
            if (_resumedActivity instanceof FragmentActivity)
            {
                FragmentManager manager = ((FragmentActivity)_resumedActivity).getSupportFragmentManager();

                manager.popBackStack("IvoryDebug", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Adds the debug fragment over android.R.id.content of the resumed FragmentActivity, only if
     * no fragment with its tag exists, so repeated calls do not stack overlays.
     * commitAllowingStateLoss lets this run even after the activity's state was saved.
     */
    public void ShowIvoryDebug()
    {
        if (_resumedActivity != null)
        {
            if (_resumedActivity instanceof FragmentActivity)
            {
                FragmentManager manager = ((FragmentActivity)_resumedActivity).getSupportFragmentManager();
                if (manager.findFragmentByTag("IvoryDebugFragment") == null)
                {
                    manager.beginTransaction()
                            .add(android.R.id.content, new IvoryDebugFragment(), "IvoryDebugFragment")
                            .addToBackStack("IvoryDebug")
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Returns false when there is no live FragmentActivity; otherwise it returns
     * WebViewFragment.show's result for that activity.
     */
    public boolean OpenWebView(@NonNull String s)
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity != null && !activity.isFinishing())
        {
            if (activity instanceof FragmentActivity)
            {
                return WebViewFragment.show(((FragmentActivity)activity), s);
            }
        }

        return false;
    }

    /**
     * The boolean result of TosPpDialogFragment.Show is not passed on to the caller.
     */
    public void ShowTosPpConsentDialog()
    {
        TosPpDialogFragment.Show();
    }

    /**
     * Wraps a plain-text share intent in a chooser titled "Share Text"; nothing happens when there
     * is no live activity.
     */
    public void ShareTextDialog(@NonNull String message)
    {
        Activity currActivity = Instance.GetActivity();
        if (currActivity != null && !currActivity.isFinishing())
        {
            currActivity.startActivity(Intent.createChooser(ShareCompat.IntentBuilder.from(currActivity)
                    .setType("text/plain")
                    .setText(message)
                    .getIntent(), "Share Text"));
        }
    }

    /**
     * Expects JSON with "title", "message", "default_value" and "button", plus an optional
     * "cancel". A missing required key throws JSONException, which is logged, and no dialog is
     * shown. Shown is emitted right after show(). Either button then dismisses the dialog, so
     * Hidden follows PositiveAction (payload {"input":"<text>"}) or NegativeAction.
     */
    public void ShowInputTextDialog(@NonNull String jsonString)
    {
        try
        {
            final JSONObject json = new JSONObject(jsonString);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(GetActivity());
            alertDialog.setTitle(json.getString("title"));
            alertDialog.setMessage(json.getString("message"));

            final EditText input = new EditText(GetActivity());
            input.setInputType(TYPE_CLASS_TEXT);
            input.setText(json.getString("default_value"));
            alertDialog.setView(input);

            alertDialog.setPositiveButton(json.getString("button"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put("input", input.getText().toString());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Ivory_Java.AnalyticsHelper.LogException(e);
                    }
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_PositiveAction, json.toString());
                }
            });

            if (json.has("cancel"))
            {
                alertDialog.setNegativeButton(json.getString("cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_NegativeAction);
                    }
                });
            }

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Hidden);
                }
            });

            alertDialog.show();
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_INPUT_DIALOG_Shown);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }
    }

    /**
     * Expects "title", "message" and a "buttons" array with at least one object holding "title"
     * and "action". Buttons 0, 1 and 2 become the positive, negative and neutral buttons; any
     * further entries are ignored. A click emits that button's "action" string as a regular event,
     * reread from the JSON at click time.
     */
    public void ShowMessageDialog(@NonNull String jsonString)
    {
        try
        {
            final JSONObject messageDialogJSON = new JSONObject(jsonString);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(GetActivity());
            alertDialog.setTitle(messageDialogJSON.getString("title"));
            alertDialog.setMessage(messageDialogJSON.getString("message"));

            JSONArray buttons = messageDialogJSON.getJSONArray("buttons");
            alertDialog.setPositiveButton(buttons.getJSONObject(0).getString("title"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        Ivory_Java.Instance.Events.Emit(messageDialogJSON.getJSONArray("buttons").getJSONObject(0).getString("action"));
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            });

            if (buttons.length() > 1)
            {
                alertDialog.setNegativeButton(buttons.getJSONObject(1).getString("title"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            Ivory_Java.Instance.Events.Emit(messageDialogJSON.getJSONArray("buttons").getJSONObject(1).getString("action"));
                        }
                        catch (JSONException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                });

                if (buttons.length() > 2)
                {
                    alertDialog.setNeutralButton(buttons.getJSONObject(2).getString("title"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                Ivory_Java.Instance.Events.Emit(messageDialogJSON.getJSONArray("buttons").getJSONObject(2).getString("action"));
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_MESSAGE_DIALOG_Hidden);
                }
            });

            alertDialog.show();
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_MESSAGE_DIALOG_Shown);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }
    }

    /**
     * Returns false when there is no live FragmentActivity; otherwise it returns
     * PrivacyCenterFragment.show's result.
     */
    public boolean ShowPrivacyCenter()
    {
        Activity activity = Instance.GetActivity();
        if (activity != null && !activity.isFinishing())
        {
            if (activity instanceof FragmentActivity)
            {
                return PrivacyCenterFragment.show((FragmentActivity)activity);
            }
        }
        return false;
    }

    private void CollectConsentsIds()
    {}

    /**
     * Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed;
     * NO_HISTORY keeps the viewer out of the back stack. It returns true and emits URL_Opened once
     * startActivity returns.
     */
    public boolean OpenURL(@NonNull String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        _application.startActivity(i);

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_URL_Opened);

        return true;
    }

    /**
     * Routes an incoming intent. A data URI with host INTENT_HOST_NAME goes to the console's
     * deep-link handler, and its result is returned. An ACTION_MAIN intent with extras is wrapped
     * as a notification; it returns true only if the console consumes it, and otherwise emits
     * NOTIFICATIONS_MESSAGE_Clicked and returns false.
     */
    public boolean HandleIntent(@Nullable Intent intent)
    {
        if (intent == null)
        {
            return false;
        }

        if (intent.getData() != null && intent.getData().getHost() != null)
        {
            if (intent.getData().getHost().equals(INTENT_HOST_NAME))
            {
                return Ivory_Java.Instance.Console.HandleDeepLinkFromURL(intent.getData().toString());
            }
        }

        if (intent.getAction() != null && intent.getExtras() != null)
        {
            if (intent.getAction().equals(Intent.ACTION_MAIN))
            {
                try
                {
                    JSONObject userInfo = new JSONObject();

                    // Each extra is converted with JSONObject.wrap, so bundles, arrays and
                    // collections become JSON values and unsupported types become null.
                    for (String key : intent.getExtras().keySet())
                    {
                        userInfo.put(key, JSONObject.wrap(intent.getExtras().get(key)));
                    }

                    JSONObject content = new JSONObject();
                    content.put("userInfo", userInfo);

                    JSONObject payload = new JSONObject();
                    payload.put("content", content);

                    JSONObject request = new JSONObject();
                    request.put("request", payload);

                    // The result looks like
                    // {"notification":{"request":{"content":{"userInfo":{...}}}},"action":"android.intent.action.MAIN","flags":N},
                    // with "package", "scheme", "type" and "id" added only when present.
                    JSONObject notification = new JSONObject();
                    notification.put("notification", request);

                    notification.put("action", intent.getAction());
                    if (intent.getPackage() != null)
                    {
                        notification.put("package", intent.getPackage());
                    }
                    if (intent.getScheme() != null)
                    {
                        notification.put("scheme", intent.getScheme());
                    }
                    if (intent.getType() != null)
                    {
                        notification.put("type", intent.getType());
                    }

                    // Intent.getIdentifier exists only from API 29 (Q), so older devices never get
                    // an "id" field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        if (intent.getIdentifier() != null)
                        {
                            notification.put("id", intent.getIdentifier());
                        }
                    }

                    notification.put("flags", intent.getFlags());

                    if (Ivory_Java.Instance.Console.HandleNotification(notification.toString()))
                    {
                        return true;
                    }

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Clicked, notification.toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Ivory_Java.AnalyticsHelper.LogException(e);
                }
            }
        }

        return false;
    }

    /**
     * Compares getLocalClassName, which drops the package prefix: for package p, the class
     * p.ui.MainActivity matches the whitelist entry "ui.MainActivity".
     */
    private boolean IsActivityWhitelisted(@NonNull Activity activity)
    {
        return _activityWhitelist.contains(activity.getLocalClassName());
    }

    /**
     * Records the activity. When no current activity exists, this one becomes current, and
     * StartedFromLaunch is emitted unless the app was backgrounded or the activity is being
     * recreated. During a rotation, the recreated instance therefore takes over silently, because
     * _activityWillRecreate is still true.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
    {
        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        if (!_activities.contains(activity))
        {
            _activities.add(activity);
        }

        if (_activity == null)
        {
            if (!_applicationIsInBackground && !_activityWillRecreate)
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch);
            }

            _activity = activity;
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivityCreated(activity, savedInstanceState);
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Created, json.toString());
    }

    /**
     * Removes the activity. If it was the current one, a configuration-change teardown sets
     * _activityWillRecreate so the next created instance is treated as a recreation, and _activity
     * is cleared either way.
     */
    @Override
    public void onActivityDestroyed(@NonNull Activity activity)
    {
        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        _activities.remove(activity);

        if (_activity == activity)
        {
            if (_activity.isChangingConfigurations())
            {
                _activityWillRecreate = true;
            }

            _activity = null;
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivityDestroyed(activity);
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Destroyed, json.toString());
    }

    /**
     * Marks a recreation as early as pause when the current activity is changing configurations,
     * before stop and destroy run.
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity)
    {
        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        if (activity == _activity && activity.isChangingConfigurations())
        {
            _activityWillRecreate = true;
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivityPaused(activity);
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillHide, json.toString());
    }

    /**
     * Not a lifecycle callback: the hosting activity's result has to be forwarded here for the
     * move-file flow to finish.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if (requestCode == IVORY_MOVE_FILE_DIALOG_REQUEST_CODE)
        {
            HandleActivityWriteIntent(activity, resultCode, data);
        }
    }

    /**
     * _resumedActivity is updated before the whitelist check. For the current activity, a pending
     * recreation flag is consumed instead of emitting GainedFocus, so a rotation produces no focus
     * events. A pending orientation change attaches a one-shot layout listener, so
     * OrientationChanged fires after the new layout. A different whitelisted activity simply
     * becomes current.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity)
    {
        _resumedActivity = activity;

        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        if (_activity == activity)
        {
            if (_activityWillRecreate)
            {
                _activityWillRecreate = false;
            }
            else
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus);
            }

            if (_orientationWillChange)
            {
                _orientationWillChange = false;

                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (_activity != null)
                        {
                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                    }
                });
            }
        }
        else
        {
            _activity = activity;
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivityResumed(activity);
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown, json.toString());
    }

    /**
     * For the current activity, WillLoseFocus is emitted unless a configuration change is in
     * progress, in which case the recreation flag is set instead.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
    {
        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        if (_activity == activity)
        {
            if (_activity.isChangingConfigurations())
            {
                _activityWillRecreate = true;
            }
            else
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
            }
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivitySaveInstanceState(activity, outState);
        }
    }

    /**
     * When the current activity starts without a pending recreation, StartedFromBackground is
     * emitted first if the app was backgrounded, then WillGainFocus.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity)
    {
        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        if (_activity == activity && !_activityWillRecreate)
        {
            if (_applicationIsInBackground)
            {
                _applicationIsInBackground = false;
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromBackground);
            }

            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillGainFocus);
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivityStarted(activity);
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillShow, json.toString());
    }

    /**
     * _resumedActivity is cleared before the whitelist check. If the current activity stops
     * without a configuration change, LostFocus is emitted and the app is marked as backgrounded,
     * which onActivityStarted later consumes.
     */
    @Override
    public void onActivityStopped(@NonNull Activity activity)
    {
        if (_resumedActivity == activity)
        {
            _resumedActivity = null;
        }

        if (!IsActivityWhitelisted(activity))
        {
            return;
        }

        if (_activity == activity)
        {
            if (_activity.isChangingConfigurations())
            {
                _activityWillRecreate = true;
            }
            else
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_LostFocus);
                _applicationIsInBackground = true;
            }
        }

        for (IvoryActivityLifecycleListener l: _ivoryActivityLifecycleListeners)
        {
            l.OnActivityStopped(activity);
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Ivory_Java.AnalyticsHelper.LogException(e);
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Hidden, json.toString());
    }
    
    /**
     * Emits WillChange only when the new orientation differs from the cached one, then updates the
     * cache. If the current activity handles orientation itself, OrientationChanged fires after
     * its next layout. If it will be recreated, or there is no activity yet,
     * _orientationWillChange defers that event to onActivityResumed.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        switch (newConfig.orientation)
        {
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
            {
                if (_deviceOrientationType != DeviceOrientationType.Landscape)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);

                    _deviceOrientationType = DeviceOrientationType.Landscape;

                    if (_activity == null)
                    {
                        _orientationWillChange = true;
                    }
                    else
                    {
                        try
                        {
                            // Reads android:configChanges from the manifest; without
                            // CONFIG_ORIENTATION the system recreates the activity, so no layout
                            // of this instance would show the new orientation.
                            int activityConfigChanges = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA).configChanges;
                            if ((activityConfigChanges & ActivityInfo.CONFIG_ORIENTATION) == 0)
                            {
                                _orientationWillChange = true;
                            }
                            else
                            {
                                // The listener removes itself on its first call, so
                                // OrientationChanged is emitted once per change even though global
                                // layout repeats.
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        if (_activity != null)
                                        {
                                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                            Ivory_Java.AnalyticsHelper.LogException(e);
                        }
                    }
                }
                
                break;
            }
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
            {
                if (_deviceOrientationType != DeviceOrientationType.Portrait)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);

                    _deviceOrientationType = DeviceOrientationType.Portrait;

                    if (_activity == null)
                    {
                        _orientationWillChange = true;
                    }
                    else
                    {
                        try
                        {
                            int activityConfigChanges = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA).configChanges;
                            if ((activityConfigChanges & ActivityInfo.CONFIG_ORIENTATION) == 0)
                            {
                                _orientationWillChange = true;
                            }
                            else
                            {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        if (_activity != null)
                                        {
                                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                            Ivory_Java.AnalyticsHelper.LogException(e);
                        }
                    }
                }
                
                break;
            }
            // ORIENTATION_UNDEFINED and any other value reset the cache to Unknown, with the same
            // will-change and changed events as a real rotation.
            default:
            {
                if (_deviceOrientationType != DeviceOrientationType.Unknown)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);

                    _deviceOrientationType = DeviceOrientationType.Unknown;

                    if (_activity == null)
                    {
                        _orientationWillChange = true;
                    }
                    else
                    {
                        try
                        {
                            int activityConfigChanges = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA).configChanges;
                            if ((activityConfigChanges & ActivityInfo.CONFIG_ORIENTATION) == 0)
                            {
                                _orientationWillChange = true;
                            }
                            else
                            {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        if (_activity != null)
                                        {
                                            _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                            Ivory_Java.AnalyticsHelper.LogException(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory()
    {

    }

    /**
     * TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has left the screen. WillLoseFocus is
     * emitted only while not already backgrounded, with a current activity, and outside a
     * configuration change.
     */
    @Override
    public void onTrimMemory(int level)
    {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && _applicationIsInBackground == false && _activity != null && !_activity.isChangingConfigurations())
        {
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
        }
    }
    
    /**
     * Terms and privacy consent dialog that can only be left through its agree button, which
     * persists the consent flag.
     */
    public static class TosPpDialogFragment extends DialogFragment
    {
        /**
         * Adds the fragment without a container to the current FragmentActivity;
         * commitAllowingStateLoss lets it be queued even after the activity saved its state.
         */
        public static boolean Show()
        {
            Activity activity = PlatformHelper.Instance.GetActivity();
            if (activity != null && !activity.isFinishing())
            {
                if (activity instanceof FragmentActivity)
                {
                    FragmentActivity fragmentActivity = (FragmentActivity)activity;

                    FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();

                    DialogFragment privacyCenter = new TosPpDialogFragment();
                    // Not cancelable, so back presses and outside touches cannot close it; the
                    // builder below repeats this for the dialog itself.
                    privacyCenter.setCancelable(false);

                    if (ft.add(privacyCenter, "TosPpDialogFragment").commitAllowingStateLoss() >= 0)
                    {
                        return true;
                    }
                }
            }

            return false;
        }
        
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
        {
            // Texts come from the localization table, so the message and the link targets follow
            // the active language.
            String      title   = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_pp_title");
            String      message = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_pp_message");
            String      agree   = Ivory_Java.Instance.Localizations.GetLocalizedText("tos_pp_agree");

            // Fills two %s placeholders in order with HTML links: "Accept %s and %s" becomes
            // "Accept <a href="tos_url">tos</a> and <a href="pp_url">pp</a>", with the localized
            // values in place of those keys. A message without %s is shown unchanged.
            if (message.contains("%s"))
            {
                message = String.format(
                        message,
                        String.format(
                                "<a href=\"%s\">%s</a>",
                                Ivory_Java.Instance.Localizations.GetLocalizedText("tos_url"),
                                Ivory_Java.Instance.Localizations.GetLocalizedText("tos")
                        ),
                        String.format(
                                "<a href=\"%s\">%s</a>",
                                Ivory_Java.Instance.Localizations.GetLocalizedText("pp_url"),
                                Ivory_Java.Instance.Localizations.GetLocalizedText("pp")
                        )
                );
            }

            // Html.fromHtml turns the anchors into link spans; they are not tappable until onStart
            // installs a movement method.
            return new AlertDialog.Builder(PlatformHelper.Instance.GetActivity())
                           .setTitle(title)
                           .setMessage(Html.fromHtml(message, FROM_HTML_MODE_LEGACY))
                           .setPositiveButton(agree, new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   PlatformHelper.Instance.GrantTosPpConsent();
                               }
                           })
                           .setCancelable(false)
                           .create();
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // The message TextView exists only once the dialog is shown, which is why
            // LinkMovementMethod is set here and not in onCreateDialog; without it, the links
            // render but do not respond to taps.
            TextView textView = getDialog().findViewById(android.R.id.message);
            if (textView != null)
            {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

}
