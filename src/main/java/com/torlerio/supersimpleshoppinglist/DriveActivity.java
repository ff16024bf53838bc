/*
 * Runs a one-shot export or import of the shopping list as a CSV file in the user's Google Drive,
 * then finishes. onCreate builds the repositories and reads the intent action: "import" and
 * "export" work on the local ListsRepository, while the "FB" variants set firebaseMode to use
 * FirebaseRepository and return the imported items to the caller. It then launches Google sign-in,
 * and onActivityResult hands a successful result to handleSignInResult, which builds a Drive
 * client and a DriveServiceHelper and calls startSync. Export finds the file, or creates it, and
 * overwrites it with CSV built by buildExportRows; import downloads the file, parses it on a
 * background thread and passes the rows to importRows.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.utils.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriveActivity extends AppCompatActivity {

    /**
     * Null until sign-in succeeds in handleSignInResult; every Drive call made after startSync
     * goes through it.
     */
    private DriveServiceHelper driveServiceHelper;
    private ListsRepository listsRepository;
    private FirebaseRepository firebaseRepository;
    /**
     * Raw list taken from the "items" extra, and only for the FB actions.
     */
    private List items;

    /**
     * Set from the intent action in onCreate. When neither flag is set, startSync does nothing and
     * the activity stays open.
     */
    private boolean importRequested = false;
    private boolean exportRequested = false;
    /**
     * Chooses FirebaseRepository over ListsRepository for the export rows and the import merge,
     * and decides the shape of the result intent.
     */
    private boolean firebaseMode = false;

    public void startSync() {
        // Export would win if both flags were set, but onCreate sets at most one of them.
        if (exportRequested) {
            findExportFile();
        } else if (importRequested) {
            findImportFile();
        }
    }

    /**
     * Search for existing export file
     */
    private void findExportFile() {
        Task<FileList> listFilesTask = driveServiceHelper.listFiles();

        listFilesTask.addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if (task.getException() != null) {
                    showMessage(getString(R.string.general_error) + " " + task.getException().getMessage());
                } else {
                    showMessage(getString(R.string.general_error));
                }

                finish();
                return;
            }

            // The first listed file whose name contains sssl_export.csv is reused, and any later
            // match is ignored.
            File existingExportFile = null;
            List<File> files = task.getResult().getFiles();
            for (File file : files) {
                if (file.getName().contains("sssl_export.csv")) {
                    existingExportFile = file;
                    break;
                }
            }

            // Reusing the existing file's id makes the export overwrite that file instead of
            // creating a second one.
            if (existingExportFile != null) {
                uploadExportFile(existingExportFile.getId());
            } else {
                createExportFile();
            }
        });
    }

    /**
     * Create a new file via the Drive REST API.
     */
    private void createExportFile() {
        // createFile resolves to the new file's id, which uploadExportFile then fills with the CSV
        // content.
        Task<String> querySpacesTask = driveServiceHelper.createFile("sssl_export", ".csv");
        querySpacesTask.addOnCompleteListener(createTask -> {
            if (!createTask.isSuccessful()) {
                if (createTask.getException() != null) {
                    showMessage(getString(R.string.general_error) + " " + createTask.getException().getMessage());
                } else {
                    showMessage(getString(R.string.general_error));
                }

                finish();
                return;
            }

            uploadExportFile(createTask.getResult());
        });
    }

    /**
     * Upload file
     */
    private void uploadExportFile(String fileId) {
        // The CSV bytes are built on the listener's thread before the upload task starts.
        Task<Void> uploadTask = driveServiceHelper.updateFile(fileId, "sssl_export.csv", buildCsvContent());

        uploadTask.addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if (task.getException() != null) {
                    showMessage(getString(R.string.general_error) + " " + task.getException().getMessage());
                } else {
                    showMessage(getString(R.string.general_error));
                }
            } else {
                showMessage(getString(R.string.export_successful));
            }

            // The activity finishes after both success and failure, which ends the export.
            finish();
        });
    }

    /** find import file to load */
    private void findImportFile() {
        Task<FileList> listFilesTask = driveServiceHelper.listFiles();

        listFilesTask.addOnCompleteListener((task) -> {
            if (!task.isSuccessful()) {
                if (task.getException() != null) {
                    showMessage(getString(R.string.general_error) + " " + task.getException().getMessage());
                } else {
                    showMessage(getString(R.string.general_error));
                }

                finish();
                return;
            }

            File existingExportFile = null;
            List<File> files = task.getResult().getFiles();

            // A null file list is handled the same way as a list with no matching file.
            if (files != null) {
                for (File file : files) {
                    if (file.getName().contains("sssl_export.csv")) {
                        existingExportFile = file;
                        break;
                    }
                }
            }

            if (existingExportFile != null) {
                downloadExportFile(existingExportFile.getId());
            } else {
                // With no export file there is nothing to import, so the activity finishes without
                // setting a result.
                showMessage(getString(R.string.no_export_available_in_drive));

                finish();
            }
        });
    }


    private void downloadExportFile(String fileId) {
        driveServiceHelper.downloadFile(fileId).addOnCompleteListener((task) -> {
            if (!task.isSuccessful()) {
                if (task.getException() != null) {
                    showMessage(getString(R.string.general_error) + " " + task.getException().getMessage());
                } else {
                    showMessage(getString(R.string.general_error));
                }

                finish();
                return;
            }

            // The download result is a pair, and its second element is the file's content stream.
            final InputStream input = task.getResult().second;
            // Parsing runs on a one-off single-thread executor; shutdown lets the submitted task
            // finish and then releases the thread. Messages from that thread go through
            // showMessage.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(() -> {
                List rows = new ArrayList();
                try (CSVReader reader = new CSVReader(new InputStreamReader(input))) {
                    // On a read error the import is abandoned and the activity finishes.
                    rows = reader.readAll();
                } catch (IOException e) {
                    android.util.Log.e("DriveActivity", e.getMessage(), e);
                    showMessage(getString(R.string.general_error) + " " + e.getMessage());
                    finish();
                    return;
                }

                // import
                importRows(rows);
            });
            exec.shutdown();
        });
    }

    /**
     * import rows
     */
    private void importRows(List rows) {

        // ImportHelper is built over whichever repository matches the mode, and the list that
        // mergeImportedItems returns is the one the rest of this method works on.
        ImportHelper importHelper;
        if (!firebaseMode) {
            importHelper = new ImportHelper(listsRepository);
        } else {
            importHelper = new ImportHelper(firebaseRepository);
        }

        rows = importHelper.mergeImportedItems(rows);

        // Sized before the labels row is removed: for example, 4 merged rows give an array of 3,
        // and after remove(0) exactly 3 item rows fill it. An empty list gives an empty array and
        // leaves labels null.
        ShoppingListItem[] importedItems  = new ShoppingListItem[rows.isEmpty() ? 0 : rows.size() - 1];
        String[] labels = null;

        if (!rows.isEmpty()) {
            // The first row is taken as the labels row, to match buildExportRows, which writes the
            // labels first.
            labels = (String[]) rows.remove(0);
            saveLabels(labels);


            if (!firebaseMode) {
                // Keys start at (now - 1000 ms) × 100 and grow by one per row, so each imported
                // item gets a distinct key in file order; for example, now = 5000 gives 400000,
                // 400001, 400002.
                long init = new Date().getTime() - 1000L;
                long time = init * 100L;
                for (Object row1 : rows) {
                    String[] row = (String[]) row1;
                    String key = String.valueOf(time);
                    // Columns follow the export header order of key, item, color, checked and
                    // pinned. The file's own key column is not used here, and each row needs at
                    // least five columns.
                    String item = row[1];
                    String color = row[2];
                    String checked = row[3];
                    boolean pinned = Boolean.parseBoolean(row[4]);

                    // Items are stored as item|;|color|;|checked, and the pinned flag is saved
                    // separately under the same key.
                    String value = item + "|;|" + color + "|;|" + checked;
                    listsRepository.saveItem(key, value);
                    listsRepository.setItemPinned(key, pinned);
                    time++;
                }
            } else {
                int index = 0;
                for (Object row1 : rows) {
                    String[] row = (String[]) row1;
                    String item = row[1];
                    // Integer.parseInt throws on a non-numeric color, and Boolean.parseBoolean
                    // treats anything other than "true", in any case, as false.
                    int color = Integer.parseInt(row[2]);
                    boolean checked = Boolean.parseBoolean(row[3]);
                    boolean pinned = Boolean.parseBoolean(row[4]);

                    // Imported FB items get a null key and are not saved here; they go back to the
                    // caller through finishWithResult.
                    ShoppingListItem sItem = new ShoppingListItem(item, null, checked, color);
                    sItem.setPinned(pinned);
                    importedItems[index] = sItem;
                    index++;
                }
            }
        }

        showMessage(getString(R.string.export_successful));
        finishWithResult(labels, importedItems);
    }

    public void showMessage(String message) {
        // Posts the Toast to the main looper, so this can be called from the download executor
        // thread as well as from task listeners.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(() -> Toast.makeText(DriveActivity.this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * return the import result to the caller
     */
    private void finishWithResult(String[] labels, ShoppingListItem[] importedItems) {
        // Local mode only signals "done", because the items were already saved. FB mode returns
        // the items as a parcelable list under itemsFB, the labels when present, and the result
        // "doneFB".
        if (!firebaseMode) {
            Intent intent = new Intent();
            intent.putExtra("result", "done");
            setResult(Activity.RESULT_OK, intent);
        } else {
            ArrayList list = new ArrayList<>(Arrays.asList(importedItems));
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("itemsFB", list);
            if (labels != null) {
                bundle.putStringArray("labels", labels);
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.putExtra("result", "doneFB");
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * start google drive sign in
     */
    private void startSignIn() {
        Log.d("DriveActivity", "Requesting sign-in");

        // Only the drive.file scope is requested here, which matches DriveScopes.DRIVE_FILE used
        // for the credential in handleSignInResult.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult (request code 1).
        startActivityForResult(client.getSignInIntent(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);

        // load settings labels
        SettingsRepository settingsRepository = new SettingsRepository(this);
        // Settings are loaded before ListsRepository is created, since it takes the settings
        // repository.
        settingsRepository.loadSettings();

        // load user data
        UserDataRepository userDataRepository = new UserDataRepository(this);

        // load items
        this.listsRepository = new ListsRepository(this, settingsRepository);

        // initialize firebase repository
        this.firebaseRepository = new FirebaseRepository(this, listsRepository, userDataRepository, settingsRepository);
        this.firebaseRepository.initDatabase();

        // The action picks the mode; a missing or unknown action sets no flag.
        String action = getIntent().getAction();
        if (action != null) {
            switch (action) {
                case "import":
                    importRequested = true;
                    break;
                case "export":
                    exportRequested = true;
                    break;
                case "importFB":
                    importRequested = true;
                    firebaseMode = true;
                    this.items = getIntent().getParcelableArrayListExtra("items");
                    break;
                case "exportFB":
                    exportRequested = true;
                    firebaseMode = true;
                    this.items = getIntent().getParcelableArrayListExtra("items");
                    break;
            }
        }

        // handle export or import
        startSignIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for request code 1 that carries data goes on to sync; a
        // cancelled sign-in leaves the activity open with nothing started.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                handleSignInResult(resultData);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    Log.d("DriveActivity", "Signed in as " + googleAccount.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(this,
                                    Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    com.google.api.services.drive.Drive googleDriveService =
                            new com.google.api.services.drive.Drive.Builder(
                                    new NetHttpTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setRootUrl(System.getProperty("drive.root.url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL))
                                    .setApplicationName("Drive API Migration")
                                    .build();

                    // startSync is called only after driveServiceHelper has been set here.
                    driveServiceHelper = new DriveServiceHelper(googleDriveService);

                    // sync export/import data
                    startSync();
                })
                .addOnFailureListener(exception -> Log.e("DriveActivity", "Unable to sign in.", exception));
    }

    /**
     * writer.close flushes the OutputStreamWriter into temp, so toByteArray has to come after it.
     * On an IOException the error is only logged and the bytes written so far are returned.
     */
    private AbstractInputStreamContent buildCsvContent() {
        List<String[]> data = buildExportRows();

        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(temp);

        try {
            CSVWriter writer = new CSVWriter(osw);
            writer.writeAll(data);
            writer.close();
        } catch (IOException e) {
            android.util.Log.e("DriveActivity", e.getMessage(), e);
        }

        byte[] fileContent = temp.toByteArray();
        return new ByteArrayContent("text/plain", fileContent);
    }

    /**
     * Saves labels
     *
     * @param labels labels to save
     */
    private void saveLabels(String[] labels) {
        listsRepository.setLabels(labels);
    }

    /**
     * Row 0 holds the label values, row 1 the header, and then there is one row per item;
     * importRows relies on the labels row coming first.
     */
    private List buildExportRows() {
        List temp = new ArrayList();

        // labels
        temp.add(listsRepository.getLabels().values()
                .toArray(new String[listsRepository.getLabels().values().size()]));

        // header
        temp.add(new String[]{"key", "item", "color", "checked", "pinned"});

        // items
        if (!firebaseMode) {
            for (final String item : listsRepository.getAllItemStrings()) {
                // Each stored string has to split on |;| into at least five parts, in the order
                // key, item, color, checked, pinned.
                String parts[] = item.split("\\|;\\|");
                temp.add(new String[]{parts[0], parts[1], parts[2], parts[3], parts[4]});
            }
        } else {
            for (final ShoppingListItem item : firebaseRepository.getAllItems()) {
                // FB rows use the same five columns, with color written as a number and checked
                // taken from isBought.
                temp.add(new String[]{item.getItemKey(), item.getItemName(), String.valueOf(item.getColor()), String.valueOf(item.isBought()), String.valueOf(item.isPinned())});
            }
        }

        return temp;
    }

}
