// Stand-in for the legacy Google Drive Android API (com.google.android.gms.drive), which no registry serves: only
// Drive.API, the Api that BaseActivity adds to its GoogleApiClient. Its client connects to the Play services Drive
// service like any other Play services client (so it fails to connect where Play services are missing). The app's
// backups themselves go through the Drive REST API (DriveServiceHelper).
package com.google.android.gms.drive;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Drive {
    private static final Api.ClientKey<DriveClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<DriveClient, Api.ApiOptions.NoOptions>() {
                @Override
                public DriveClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks,
                                               GoogleApiClient.OnConnectionFailedListener listener) {
                    return new DriveClient(context, looper, settings, callbacks, listener);
                }
            }, CLIENT_KEY);

    private Drive() {
    }

    static final class DriveClient extends GmsClient<IInterface> {
        DriveClient(Context context, Looper looper, ClientSettings settings,
                    GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 11, settings, callbacks, listener);
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return () -> binder;
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.drive.internal.IDriveService";
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.drive.ApiService.START";
        }
    }
}
