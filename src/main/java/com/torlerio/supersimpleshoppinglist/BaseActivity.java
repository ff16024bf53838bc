/*
 * Provides the shared Google and Firebase sign-in flow and the repository setup for the activities
 * that extend it. onCreate builds the settings, lists, user-data and Firebase repositories and a
 * UiBuilder, then configures a Google API client and FirebaseAuth. signIn shows a progress dialog
 * and launches the Google sign-in intent. onActivityResult passes a successful account to
 * firebaseAuthWithGoogle, which signs into Firebase with the ID token and then calls the subclass
 * hook onAuthSuccess. onUserAuthenticated stores the user's credentials, updates the sync dialog
 * and chains user creation into saving the shopping lists, which hides the progress dialog when it
 * ends.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.dialogs.SyncDialog;
import com.torlerio.supersimpleshoppinglist.ui.UiBuilder;
import com.torlerio.supersimpleshoppinglist.utils.Utils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * base activity for sign in into firebase
 */
public abstract class BaseActivity extends AppCompatActivity implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created lazily by showProgress and reused after that; it stays null until the first
     * showProgress call, and hideProgress allows for that.
     */
    private ProgressDialog progressDialog;
    protected FirebaseAuth firebaseAuth;
    protected GoogleApiClient googleApiClient;

    /**
     * Set in onCreate in dependency order, so subclasses can use them only after
     * BaseActivity.onCreate has run.
     */
    protected ListsRepository listsRepository;
    protected UserDataRepository userDataRepository;
    protected SettingsRepository settingsRepository;
    protected FirebaseRepository firebaseRepository;
    protected UiBuilder uiBuilder;

    /**
     * Runs on the main thread once Firebase accepts the Google credential; firebaseAuthWithGoogle
     * does not hide the progress dialog on this path.
     */
    protected abstract void onAuthSuccess();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is switched to edge-to-edge drawing with dark status bar icons before
        // super.onCreate runs.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        super.onCreate(savedInstanceState);

        // load settings labels
        this.settingsRepository = new SettingsRepository(this);
        // Settings are loaded first because ListsRepository, FirebaseRepository and UiBuilder all
        // take the settings repository.
        this.settingsRepository.loadSettings();

        // load items
        this.listsRepository = new ListsRepository(this, settingsRepository);

        // load user data
        this.userDataRepository = new UserDataRepository(this);

        // initialize firebase repository
        this.firebaseRepository = new FirebaseRepository(this, listsRepository, userDataRepository, settingsRepository);
        // FirebaseRepository takes the three repositories above, so it has to be created after
        // them; configureSignIn runs last.
        this.firebaseRepository.initDatabase();

        // UI builder
        uiBuilder = new UiBuilder(userDataRepository, listsRepository, firebaseRepository, settingsRepository);

        // configure google sign in
        configureSignIn();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any visible progress dialog whenever the activity stops, so a dialog shown by
        // signIn or firebaseAuthWithGoogle does not stay up once the activity is no longer
        // visible.
        hideProgress();
    }

    protected void hideProgress() {
        // Does nothing when no dialog has been created yet or it is already hidden, so it can be
        // called repeatedly.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** creating new shopping lists after sign in  */
    private void createShoppingLists() {
        // Last step of the sign-in chain: the dialog is hidden whether the save succeeded or
        // failed, and a failure is only logged. The callback returns null because its interface
        // expects a return value.
        firebaseRepository.saveListsToFirebase(error -> {
            hideProgress();
            if (error != null) {
                Utils.log("createShoppingListsFB onComplete error: " + error);
            }

            return null;
        });
    }

    /** load existing or create new user data (using Firebase user email and id) */
    private void loadUserData(final String googleUserName) {
        // Stops early with an error toast when FirebaseAuth is not set, or when
        // storeUserCredentials left no encoded email or no user id.
        if (firebaseAuth == null || userDataRepository.getEncodedEmail() == null || userDataRepository.getUserId() == null) {
            hideProgress();
            // display an error
            Utils.showToast(getApplicationContext(), getString(R.string.auth_profile_error_msg));
            return;
        }

        firebaseRepository.createUser(googleUserName, error -> {
            // A createUser error counts as fatal only when the email or user id is still missing;
            // with both present, the flow goes on to createShoppingLists despite the error.
            if (error != null && (userDataRepository.getEncodedEmail() == null || userDataRepository.getUserId() == null)) {
                // display an error
                hideProgress();
                Utils.showToast(getApplicationContext(), getString(R.string.auth_profile_error_msg));
                return null;
            }

            // user data is available, create the shopping lists
            createShoppingLists();
            return null;
        });
    }

    /** authenticate into firebase after google log in */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Utils.log("firebaseAuthWithGoogle (Google uid: " + acct.getId() + ")");
        showProgress();

        // Only the Google ID token is passed, with a null access token; the token is there because
        // configureSignIn requested it with the web client id.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    // On failure the dialog is hidden here; on success it stays visible while
                    // onAuthSuccess runs.
                    if (!task.isSuccessful()) {
                        Utils.log("FAIL signInWithCredential: " + task.getException());
                        Toast.makeText(BaseActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                        hideProgress();
                    } else {
                        Utils.log("SUCCESS Firebase Login signInWithCredential");
                        onAuthSuccess();
                    }
        });
    }

    /** setup google sign in and firebase auth */
    private void configureSignIn() {
        // requestIdToken is what makes getIdToken return a token for the Firebase credential; the
        // drive.appdata scope is requested in the same sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle and routes unresolved failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Drive.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, which shows up as a null NetworkInfo, counts as not connected.
        return ni != null && ni.isConnected();
    }

    protected void signOut() {
        // Firebase sign-out always runs. Google access is revoked only while the client is
        // connected, and the sync dialog is reset only from the revoke callback, so it is not
        // updated when the client is disconnected.
        if (firebaseAuth != null) {
            firebaseAuth.signOut();
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(status -> {
                showSyncDialog(null);
            });
        }
    }

    protected void onUserAuthenticated(FirebaseUser user) {
        // Credentials are stored first because loadUserData reads the username, encoded email and
        // user id from userDataRepository.
        userDataRepository.storeUserCredentials(user);
        // set firebase sync in settings dialog
        showSyncDialog(user);
        // load current user data
        loadUserData(userDataRepository.getGoogleUsername());
    }

    protected void showProgress() {
        // The dialog is built once and reused; any exception from show() is swallowed, so callers
        // carry on without a dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
        }

        if (progressDialog != null && !progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception exception) {
                // could not open progress dialog
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // NOP
    }

    @Override
    public void onConnectionSuspended(int i) {
        // NOP
    }

    /** start sign in intent */
    protected void signIn() {
        Utils.log("signIn() ...");
        showProgress();

        // No intent is launched when the client or its context is missing, and the progress dialog
        // then stays up until something else hides it, such as onStop.
        if (googleApiClient != null && googleApiClient.getContext() != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // request code 9001 identifies the google sign in result
            startActivityForResult(signInIntent, 9001);
        }
    }

    /** show dialog for google accounts update */
    protected void showSyncDialog(FirebaseUser firebaseUser) {
        SyncDialog.updateAccountInfo(firebaseUser);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden for every request code, since signIn showed it before launching the intent;
        // firebaseAuthWithGoogle shows it again for a successful account.
        hideProgress();

        Utils.log("onActivityResult (BaseActivity) " + requestCode + "," + resultCode + "," + data);

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                Utils.log("Google Sign In was successful, authenticate with Firebase");
                GoogleSignInAccount account = result.getSignInAccount();
                this.firebaseAuthWithGoogle(account);
            } else {
                Utils.log("Google Sign In Sign In failed, update UI appropriately");
                // update account info in settings
                showSyncDialog(null);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A connection failure only hides the dialog and logs the result; no retry or resolution
        // is attempted.
        hideProgress();
        Utils.log("onConnectionFailed: " + connectionResult);
    }
}
