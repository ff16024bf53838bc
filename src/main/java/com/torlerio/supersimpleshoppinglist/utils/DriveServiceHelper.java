package com.torlerio.supersimpleshoppinglist.utils;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** A utility for performing read/write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
    /**
     * One worker thread runs every Drive request one at a time, in submission order, off the
     * caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * Creates a text file in the user's My Drive folder and returns its file ID.
     */
    public Task<String> createFile(String fileName, String textContent) {
        // An exception thrown inside the callable fails the returned Task instead of reaching the
        // caller directly.
        return Tasks.call(executor, () -> {
            // Metadata for the new file; the two arguments together form its name.
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("text/plain")
                    .setName(fileName + textContent);
            // The "root" parent puts the new file at the top level of My Drive.
            File googleFile = drive.files().create(metadata).execute();
            if (googleFile == null) {
                // Throwing here fails the Task, so a null response never becomes a null ID.
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Makes a single list request and follows no page token, so only the first page of results is
     * returned.
     */
    public Task<FileList> listFiles() {
        return Tasks.call(executor, () ->
                drive.files().list()
                        .setSpaces("drive")
                        .execute());
    }

    public Task<Pair<String, InputStream>> downloadFile(String googleCloudId) {
        // Issues two get requests for the same ID, one for the name and one for the content; the
        // caller owns the stream and must close it.
        return Tasks.call(executor, () ->
                Pair.create(drive.files().get(googleCloudId).execute().getName(), drive.files().get(googleCloudId).executeMediaAsInputStream()));
    }

    /**
     * Updates the file identified by {@code fileId} with the given {@code name} and {@code content}.
     */
    public Task<Void> updateFile(String fileId, String name, AbstractInputStreamContent content) {
        return Tasks.call(executor, () -> {
            // Create a File containing any metadata changes.
            File metadata = new File().setName(name);

            // Update the metadata and contents.
            drive.files().update(fileId, metadata, content).execute();
            // Task<Void> needs a value from the callable, so null is returned.
            return null;
        });
    }
}
