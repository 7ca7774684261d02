/*
 * Keeps the app's local folders and entries in step with a Dropbox account, running as an
 * IntentService. The static request methods each send an intent with a command code in the "CD"
 * extra, and onHandleIntent handles those intents one at a time on the worker thread, calling
 * initialize first. Pending work lives in per-account DropboxLists queues: folders to create,
 * files to upload, paths to delete, files to download, and markers for paths removed remotely.
 * These queues are serialized to a data file with a backup copy. A sync run starts in startSync
 * and then advances through processQueue, which does at most one step and posts the next "PN"
 * intent, so a run is a chain of intents. SyncJournal holds the change-listing cursor and the last
 * known revision of each path, which lets unchanged files be skipped, and progress goes to a
 * static Messenger as status codes 1000 to 1003.
 */
package com.qualenix.utils;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.qualenix.photomeasures.EventLogger;
import com.qualenix.photomeasures.lite.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * The public static disable methods write busy and the two allow flags directly instead of sending
 * an intent, which is why those three fields are volatile.
 */
public class DropboxManager extends IntentService {
    /**
     * Set to true in initialize whenever a token is stored locally, and set back to false by
     * revokeAccess.
     */
    public static Boolean linked = false;
    public static String userId = null;
    public static String userName = null;
    /**
     * True while a run is active. processQueue ends the chain of steps as soon as it finds this
     * false.
     */
    private static volatile Boolean busy = false;
    /**
     * Checked after each download and upload copy. When it is false the step returns without
     * dequeuing its item, so the item stays at the head of its queue.
     */
    private static volatile Boolean downloadAllowed = true;
    private static volatile Boolean uploadAllowed = true;
    /**
     * The account id the current lists were last rebuilt for. fetchAccount rebuilds the index
     * whenever the account id differs from this value or this value is null.
     */
    private static String lastAccountId = null;

    /**
     * Set back to true in onCreate and finishAuth, so that the next initialize reloads the token,
     * settings and lists.
     */
    private Boolean needsInit = true;
    /**
     * Holds the listing cursor and the last known revision of each lowercased remote path.
     */
    private SyncJournal syncJournal = null;
    private DbxClientV2 client = null;
    /**
     * False only while a login prompt is pending. finishAuth acts only in that state.
     */
    private Boolean clientReady = true;
    /**
     * Set by rebuildIndex and cleared after a complete pass. While it is true, uploads without a
     * known revision and all downloads first compare content hashes, so files that already match
     * are not transferred.
     */
    private Boolean fullScanNeeded = false;
    /**
     * When true, the next processQueue step lists remote changes instead of working one of the
     * queues.
     */
    private Boolean deltaPending = false;
    /**
     * Lets handleError repeat a failed step once. Each successful step clears it again.
     */
    private Boolean retryPending = false;
    private String accessToken;
    private StoragePaths storage = null;
    /**
     * Fraction of the run done, from 0 to 1. It is saved in the settings so it survives a restart
     * of the service.
     */
    private float progress = 0;
    /**
     * Version read from the stored settings. It is 0 when the settings file has no version.
     */
    private int dataVersion = 0;
    /**
     * sendProgress calls this Messenger without checking for null, so it has to be assigned before
     * any run reports progress.
     */
    public static Messenger progressMessenger = null;

    //Lists
    private HashMap<String, DropboxLists> listsByUser = null;
    /**
     * The queues of the signed-in account, taken from listsByUser. It stays null until an account
     * id is known.
     */
    private DropboxLists currentLists = null;
    /**
     * While true, saveLists returns at once. Batch operations set it so that they write the file
     * only once, at the end.
     */
    private Boolean savePaused = false;

    /**
     * Stored settings carrying a lower version number are migrated by migrateSettings.
     */
    private static final int kCurrentDataVersion = 1000;

    final Handler handler = new Handler();
    /**
     * handler posts this task 120 seconds after each processQueue step starts, and removes it when
     * a step or run finishes.
     */
    final Runnable timeoutTask = new TimeoutTask(this);

    public DropboxManager() {
        super("DropboxManager");
    }

    /**
     * Drops the stored account identity from older settings. saveSettings then writes
     * kCurrentDataVersion, so this migration happens only once per installation.
     */
    private void migrateSettings()
    {
        if (dataVersion < kCurrentDataVersion)
        {
            userId = null;
            userName = null;
            EventLogger.setDropboxLinked(false);
        }
        saveSettings();
    }

    /**
     * Returns null when no token is stored. The service then stays unlinked.
     */
    private String readToken()
    {
        String ret = null;
        SharedPreferences settings = this.getSharedPreferences("DT", Context.MODE_PRIVATE);
        if (settings != null)
        {
            ret = settings.getString("TCV2", null);
        }
        return ret;
    }

    /**
     * Passing a null token clears the whole token preference file, not only this key.
     */
    private void saveToken(String token)
    {
        SharedPreferences settings = this.getSharedPreferences("DT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (token != null)
        {
            editor.putString("TCV2", token);
        }
        else
        {
            editor.clear();
        }
        // commit writes to disk synchronously, so the initialize call in finishAuth reads the new
        // token immediately afterwards.
        editor.commit();
    }

    /**
     * Rewrites the whole settings file from the fields. Clearing it first makes identity values
     * that are now null, for example after revokeAccess, disappear from the file instead of
     * keeping their old values.
     */
    private void saveSettings()
    {
        SharedPreferences settings = this.getSharedPreferences("DBPS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.putBoolean("DBCD", clientReady);
        editor.putBoolean("DBFU", fullScanNeeded);
        editor.putBoolean("DBND", deltaPending);
        editor.putFloat("DBCP", progress);
        if (userId != null)
        {
            editor.putString("DBUI", userId);
        }
        if (userName != null)
        {
            editor.putString("DBUN", userName);
        }
        if (lastAccountId != null)
        {
            editor.putString("DBPU", lastAccountId);
        }
        editor.putInt("DBVN", kCurrentDataVersion);
        editor.commit();
    }

    /**
     * Ends the active run at its next step and blocks downloads. uploadAllowed is left as it is.
     */
    public static void disableSync()
    {
        setSyncFlags(false);
    }

    /**
     * Like disableSync, but also blocks uploads. Both allow flags are set to true again by the
     * next startSync.
     */
    public static void disableSyncAndUploads()
    {
        setSyncFlags(true);
    }

    /**
     * Rebuilds the queues from local storage. Every folder and entry is queued for folder creation
     * and for upload of the files present locally, and the journal is cleared so no revisions are
     * known. fullScanNeeded then makes uploads compare content hashes, so files that already match
     * remotely are only recorded.
     */
    private void rebuildIndex()
    {
        onIdle();
        if (currentLists != null)
        {
            // Pending delete paths are not cleared, so remote deletes requested earlier survive a
            // rebuild.
            currentLists.getFolderPaths().clear();
            currentLists.getFilePaths().clear();
            currentLists.getDownloadPaths().clear();
            currentLists.getRemovedEntryPaths().clear();
            currentLists.getRemovedPaths().clear();
        }
        // addUnique would otherwise write the lists file once for every path it adds. Pausing
        // makes the rebuild write the file once, at the end.
        savePaused = true;
        try
        {
            ArrayList<FSEntry> folders = storage.getDirectories();
            for (int folderIndex = folders.size() - 1; folderIndex >= 0; folderIndex--)
            {
                FSEntry folder = folders.get(folderIndex);
                // For each folder, in reverse order, the folder is queued first, then each of its
                // entries with their files, then the folder's order file.
                syncFolder(folder.getPhysicalName());
                ArrayList<FSEntry> entries = storage.getEntries(folder.getPhysicalName());
                for (int entryIndex = entries.size() - 1; entryIndex >= 0; entryIndex--)
                {
                    FSEntry entry = entries.get(entryIndex);
                    queueEntryUpload(entry.getPhysicalName(), entry.getPhysicalDirectory());
                }
                queueFileUpload(folder.getPhysicalName() + "/data.ord");
            }
            // The root order file becomes "/data.ord" in normalizePath, a path 9 characters long,
            // which is the one short path that normalizePath accepts.
            queueFileUpload("data.ord");

            // With an empty journal every queued file has no revision, so processUpload uses the
            // hash check during the full scan and ADD mode otherwise.
            syncJournal.clear();

            deltaPending = true;
            fullScanNeeded = true;
            progress = 0;

            // DropboxLists.sortOrder decides the order in which uploads are worked. Sorting is
            // skipped when there are fewer than two items.
            if (currentLists.getFilePaths().size() > 1)
            {
                Collections.sort(currentLists.getFilePaths(), DropboxLists.sortOrder);
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex);
        }
        // Saving resumes even when the rebuild failed part-way, so whatever was queued before the
        // failure is still written.
        savePaused = false;
        saveLists();
    }

    private void reportSyncStart()
    {
        // Status 1000 announces a run that has work to do and carries the progress percentage that
        // was saved.
        sendProgress(1000, (int)(progress * 100.0f));
    }

    private void advanceProgress()
    {
        // The extra 1 counts the item this step is about to work on and keeps the divisor above
        // zero.
        int remaining = currentLists.getFolderPaths().size()
                + currentLists.getFilePaths().size()
                + currentLists.getDownloadPaths().size()
                + currentLists.getDeletePaths().size() + 1;

        // Moves progress by one share of the distance left. With progress 0.5 and 4 queued items,
        // remaining is 5 and progress becomes 0.5 + 0.5/5 = 0.6. With every queue empty, remaining
        // is 1 and progress becomes 1.
        progress += (1.0f - progress) / remaining;
        sendProgress(1001, (int)(progress * 100.0f));
    }

    /**
     * Loads the client, the saved flags and the account identity, then the lists and the journal.
     * Returns false when no token is stored; the lists are then not loaded and needsInit stays
     * true, so the next intent tries again.
     */
    private Boolean initialize()
    {
        if (needsInit)
        {
            linked = false;

            String token = readToken();
            if (token != null) {
                DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("Photo Measures");
                builder.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()));
                DbxRequestConfig requestConfig = builder.build();
                client = new DbxClientV2(requestConfig, token);
                // A newly constructed client is never null, so linked becomes true whenever a
                // token was read. The token is not checked with the server at this point.
                linked = (client != null);
            }
            storage = StoragePaths.getInstance();
            SharedPreferences settings = this.getSharedPreferences("DBPS", Context.MODE_PRIVATE);
            clientReady = settings.getBoolean("DBCD", true);
            fullScanNeeded = settings.getBoolean("DBFU", false);
            deltaPending = settings.getBoolean("DBND", false);
            userId = settings.getString("DBUI", null);
            userName = settings.getString("DBUN", null);
            lastAccountId = settings.getString("DBPU", null);
            progress = settings.getFloat("DBCP", 0.0f);
            savePaused = false;
            busy = false;
            dataVersion = settings.getInt("DBVN", 0);

            // Migration runs before the linked check, so old settings are upgraded even when no
            // account is linked.
            if (dataVersion < kCurrentDataVersion)
            {
                migrateSettings();
            }

            if (!linked)
                return false;

            // loadLists uses userId, read a few lines above, to pick the queues of this account.
            loadLists();
            syncJournal = new SyncJournal();

            needsInit = false;
        }
        return true;
    }

    /**
     * Acts only while a login prompt is pending. It stores the token obtained by the Dropbox Auth
     * flow and forces a fresh initialize so that a new client uses it. If the call yields null,
     * saveToken clears the stored token and the service stays unlinked.
     */
    private void finishAuth()
    {
        if (!clientReady) {
            accessToken = Auth.getOAuth2Token();
            saveToken(accessToken);
            needsInit = true;
            initialize();
            EventLogger.setDropboxLinked(linked);
            clientReady = true;
            saveSettings();
        }
    }

    /**
     * Reads the map of queues per account once per service instance, from dbmgr.dat. If reading
     * fails it falls back to the .bak copy left by saveLists, and if both fail it starts an empty
     * map. It then selects the queues of userId, creating them if needed.
     */
    private void loadLists()
    {
        //Load lists
        if (listsByUser == null)
        {
            String dbPath = StoragePaths.getDataPath();

            if (StoragePaths.exists(dbPath + "/" + "dbmgr.dat")) {
                ObjectInputStream inputStream = null;
                FileInputStream fileIn = null;
                try {
                    fileIn = new FileInputStream(dbPath + "/" + "dbmgr.dat");
                    inputStream = new ObjectInputStream(fileIn);
                    // The file holds whatever map saveLists last serialized, so the cast is
                    // unchecked.
                    listsByUser = (HashMap) inputStream.readObject();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                } finally {
                    try {
                        // Closing the object stream also closes the file stream beneath it. The
                        // file stream is closed on its own only when the object stream could not
                        // be created.
                        if (inputStream != null)
                            inputStream.close();
                        else if (fileIn != null)
                            fileIn.close();
                    } catch (IOException ex) {
                        ErrorReporter.report(ex);
                    }
                    //Fall back to the backup copy
                    if (listsByUser == null)
                    {
                        loadBackup();
                    }
                }
            }
        }

        if (listsByUser == null)
        {
            // An empty map also covers the first run, when no list file exists yet.
            listsByUser = new HashMap<>();
        }

        if (userId != null)
        {
            // Queues are kept per account id, so switching accounts keeps the other account's
            // pending work.
            currentLists = listsByUser.get(userId);
            if (currentLists == null)
            {
                DropboxLists lists = new DropboxLists();
                lists.initLists();
                listsByUser.put(userId, lists);
                currentLists = lists;
            }
            else
            {
                // Queues read from the file are also passed through initLists, the same call used
                // for new queues.
                currentLists.initLists();
            }
        }
    }

    private void loadBackup()
    {
        // The backup is read only after reading dbmgr.dat has failed.
        String dbBakPath = StoragePaths.getDataPath() + "/dbmgr.dat.bak";
        if (StoragePaths.exists(dbBakPath))
        {
            ObjectInputStream inputStream = null;
            FileInputStream fileIn = null;
            try
            {
                fileIn = new FileInputStream(dbBakPath);
                inputStream = new ObjectInputStream(fileIn);
                listsByUser = (HashMap) inputStream.readObject();

            } catch (Exception e) {
                ErrorReporter.report(e);
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    else if (fileIn != null)
                        fileIn.close();
                } catch (IOException ex) {
                    ErrorReporter.report(ex);
                }
            }
        }
    }

    /**
     * Each request method only sends an intent. The work runs later on the service's worker
     * thread, in arrival order together with every other command, including the PN steps of a
     * running sync.
     */
    public static void requestFolderSync(String folder)
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "UD");
            intentMsg.putExtra("PD", folder);
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * onHandleIntent chooses the action from which extras are non-null. All three extras upload
     * one file, a prefix with a folder queues a whole entry, and a prefix alone is taken as a file
     * path.
     */
    public static void requestUpload(String filePrefix, String folder, String fileExt)
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "UF");
            intentMsg.putExtra("PF", filePrefix);
            intentMsg.putExtra("PD", folder);
            intentMsg.putExtra("EX", fileExt);
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Handled by deleteFolderData, which queues a remote delete of the entry and cancels anything
     * still pending under it.
     */
    public static void requestDeleteFolderData(String filePrefix, String folder)
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "DF");
            intentMsg.putExtra("PF", filePrefix);
            intentMsg.putExtra("PD", folder);
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Handled even while unlinked, because onHandleIntent runs logout before it checks the result
     * of initialize.
     */
    public static void requestLogout()
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "DT");
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Handled by rebuildIndex, which requeues everything stored locally.
     */
    public static void requestReset()
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "RT");
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Handled by showLoginPrompt. It prompts only when no client exists.
     */
    public static void requestConnect()
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "CT");
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Clears the token and identity locally before the revoke call to the server, and ignores any
     * error from that call, so the local logout stands either way. Clearing lastAccountId makes
     * the next fetchAccount rebuild the index, even for the same account.
     */
    private void revokeAccess()
    {
        linked = false;
        accessToken = null;
        saveToken(accessToken);
        lastAccountId = null;
        userId = null;
        userName = null;
        try
        {
            client.auth().tokenRevoke();
        }
        catch(Exception ex)
        {

        }
        saveSettings();
    }

    /**
     * Without a client, shows the login prompt on the UI thread and sets clientReady to false, so
     * that the following finishAuth stores the token. The stored context is cast to Activity, so
     * an Activity must be held there when this runs.
     */
    private void showLoginPrompt()
    {
        //Show login
        if (client == null) {
            clientReady = false;
            // The message text depends on AppContextHolder.isSecondaryMode.
            String errMessage = (AppContextHolder.isSecondaryMode()) ? AppContextHolder.getString(R.string.kDB2) : AppContextHolder.getString(R.string.kDB0);
            Activity activity = (Activity)AppContextHolder.context;
            activity.runOnUiThread(new LoginPromptTask(this, activity, errMessage));
            saveSettings();
        }
        else
        {
            EventLogger.setDropboxLinked(true);
        }
    }

    /**
     * Sent once the Dropbox login flow returns. finishAuth does nothing unless a prompt set
     * clientReady to false.
     */
    public static void requestFinishAuth()
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "FT");
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Handled by startSync, which does nothing while a run is already active.
     */
    public static void requestSyncStart()
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "UE");
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Starts a run only when Dropbox is enabled and no run is active. It allows both transfer
     * directions again and makes sure the account and its queues are known. It then sets
     * deltaPending, so the first step lists remote changes before any queue is worked.
     */
    private void startSync()
    {
        if (EventLogger.isDropboxEnabled())
        {
            if (!busy)
            {
                busy = true;
                uploadAllowed = true;
                downloadAllowed = true;
                if (client == null)
                {
                    showLoginPrompt();
                    return;
                }

                if (currentLists == null)
                {
                    // An unknown account is looked up now. On failure, handleError has already
                    // handled the error.
                    if (!fetchAccount())
                    {
                        return;
                    }
                }
                // A saved progress above 0.9, such as the 1.0 written when the last run completed,
                // restarts at 0. A lower saved value carries on from where it was.
                if (progress > 0.9f)
                    progress = 0;

                if (currentLists.getFilePaths().size() > 0
                || currentLists.getFolderPaths().size() > 0
                || currentLists.getDeletePaths().size() > 0
                || currentLists.getDownloadPaths().size() > 0)
                {
                    reportSyncStart();
                }
                Collections.sort(currentLists.getFilePaths(), DropboxLists.sortOrder);

                deltaPending = true;
                // Each new run gets a fresh single retry.
                retryPending = false;

                scheduleNext();
            }
        }
    }

    /**
     * Runs at the start of every step. If the step neither finishes nor posts a new step,
     * timeoutTask runs once 120 seconds have passed; only one timeout can be pending, because the
     * previous one is removed first.
     */
    private void scheduleTimeout()
    {
        //Cancel timeout
        cancelTimeout();
        //Start new timeout of 120s
        handler.postDelayed(timeoutTask, 120000);
    }

    private void cancelTimeout()
    {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Posts a PN intent instead of looping directly. Each step therefore runs as its own intent,
     * and commands that arrive meanwhile, such as new upload requests, are handled between steps.
     */
    private void scheduleNext()
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "PN");
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Status 1002 is sent when processQueue finds the run stopped or every queue empty.
     */
    private void finishStep()
    {
        cancelTimeout();
        sendProgress(1002, 0);
    }

    /**
     * Status 1003 is sent when handleError or notifyStorageFull ends a run.
     */
    final void finishSync()
    {
        cancelTimeout();
        sendProgress(1003, 0);
    }

    /**
     * Does one step of a run, in a fixed priority: account lookup, remote change listing, folder
     * creation, uploads, remote deletes, then downloads. Each handler dequeues its head item on
     * success and posts the next PN, and on failure defers to handleError.
     */
    private void processQueue()
    {
        // Saving first writes the queue changes made by the previous step.
        saveLists();
        // setSyncFlags clears busy, so a disable request ends the chain here.
        if (!busy)
        {
            finishStep();
            return;
        }

        scheduleTimeout();
        if (userId == null)
        {
            // The queues can only be chosen once the account id is known. After fetchAccount loads
            // them, the step is posted again.
            if (fetchAccount())
                scheduleNext();
            return;
        }

        if (deltaPending)
        {
            // Cleared before listing. listRemoteChanges sets it again on error, so the next step
            // lists again.
            deltaPending = false;
            listRemoteChanges();
            return;
        }

        advanceProgress();
        if (currentLists.getFolderPaths().size() > 0)
        {
            createRemoteFolder(currentLists.getFolderPaths().get(0));
        }
        else if (currentLists.getFilePaths().size() > 0)
        {
            processPending(currentLists.getFilePaths().get(0));
        }
        else if (currentLists.getDeletePaths().size() > 0)
        {
            deleteRemote(currentLists.getDeletePaths().get(0));
        }
        else if (currentLists.getDownloadPaths().size() > 0)
        {
            processDownload(currentLists.getDownloadPaths().get(0));
        }
        else
        {
            //We are done
            finishStep();
            //Progress reached 100% - reset
            SharedPreferences settings = this.getSharedPreferences("DBPS", Context.MODE_PRIVATE);
            // The stored percentage is set to 1.0, so the next startSync finds it above 0.9 and
            // starts again from 0.
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("DBCP", 1.0f);
            editor.putBoolean("DBFU", false);
            editor.commit();
            progress = 0;
            // Ends the run. fullScanNeeded is cleared only here, after a pass that emptied every
            // queue.
            busy = false;
            fullScanNeeded = false;
        }
    }

    /**
     * Asks the server for the current account, records its id and display name, and loads that
     * account's queues. An account that is new or different from lastAccountId triggers
     * rebuildIndex, which fills its queues from local storage. Any failure goes to handleError and
     * returns false.
     */
    private Boolean fetchAccount()
    {
        try {
            FullAccount fullAccount = client.users().getCurrentAccount();
            userId = fullAccount.getAccountId();
            userName = fullAccount.getName().getDisplayName();

            loadLists();

            if (userId != null)
            {
                if (lastAccountId == null || !lastAccountId.equals(userId))
                {
                    // Stored before rebuildIndex, whose saveLists saves the settings.
                    lastAccountId = userId;
                    rebuildIndex();
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            handleError(ex);
            return false;
        }
    }

    /**
     * Reads remote changes from the journal's cursor, or starts a full recursive listing of the
     * root when no cursor exists. Deleted paths mark matching local folders and entries as removed
     * and drop their pending downloads. New remote folders are created locally, and files whose
     * revision differs from the journal are queued for download unless a pending delete covers
     * them.
     */
    private void listRemoteChanges()
    {
        try
        {
            String changeOffset = syncJournal.getCursor();
            ListFolderResult result = null;
            if (changeOffset == null)
            {
                ListFolderBuilder builder = client.files().listFolderBuilder("");
                builder.withRecursive(true);
                builder.withIncludeMediaInfo(true);
                builder.withIncludeDeleted(true);
                builder.withIncludeHasExplicitSharedMembers(false);
                builder.withIncludeMountedFolders(false);
                result = builder.start();
            }
            else
            {
                result = client.files().listFolderContinue(changeOffset);
            }

            if (result == null)
            {
                // No further step is posted on this return.
                return;
            }

            savePaused = true;
            for (Metadata metadata : result.getEntries()) {
                // Skips entries without a path and the root path "/".
                if (metadata.getPathLower() == null || metadata.getPathLower().length() <= 1)
                    continue;

                int pathLength = metadata.getPathLower().length();

                if (metadata instanceof DeletedMetadata)
                {
                    // A deleted path 33 characters long is looked up as a local folder by its name
                    // without the leading slash.
                    if (pathLength == 33)
                    {
                        String rPath = metadata.getPathLower().substring(1);
                        FSEntry folderEntry = storage.findFolder(rPath);
                        if (folderEntry != null)
                        {
                            markRemoteFolder(metadata.getPathLower());
                        }
                    }
                    else if (pathLength == 66)
                    {
                        FSEntry entry = new FSEntry(null, null, null);
                        parsePath(metadata.getPathLower(), entry);
                        String physicalName = entry.getPhysicalName();
                        String physicalDirectory = entry.getPhysicalDirectory();

                        FSEntry storageEntry = storage.findEntry(physicalName, physicalDirectory);
                        if (storageEntry != null)
                        {
                            markRemoteEntry(metadata.getPathLower());
                        }
                    }
                    // Queued downloads under the deleted path are dropped whether or not a local
                    // match was found.
                    removePrefixed(metadata.getPathLower(), currentLists.getDownloadPaths());
                    continue;
                }
                if (metadata.getName() == null || metadata.getPathLower() == null)
                    continue;

                if (metadata instanceof FolderMetadata)
                {
                    String rPath = metadata.getPathLower();
                    // A remote folder is mirrored by creating its directory under the storage root
                    // if it is missing; the trailing slash is added before the existence check.
                    String permPath = StoragePaths.getStoragePath() + rPath;
                    if (!permPath.endsWith("/"))
                    {
                        permPath = permPath + "/";
                    }
                    if (!StoragePaths.exists(permPath))
                        new File(permPath).mkdirs();
                    // A folder or entry that exists remotely again loses its removed marker.
                    if (pathLength == 33)
                    {
                        removePrefixed(rPath, currentLists.getRemovedPaths());
                    }
                    else if (pathLength == 66)
                    {
                        removePrefixed(rPath, currentLists.getRemovedEntryPaths());
                    }
                } else {
                    // A revision equal to the journal's means this version is already here, so no
                    // download is queued.
                    String cachedRev = syncJournal.getRev(metadata.getPathLower());
                    if (cachedRev != null && cachedRev.equalsIgnoreCase(((FileMetadata) metadata).getRev()))
                    {
                        continue;
                    }

                    if (metadata.getPathLower().endsWith("ord")) {
                        for (String filepath : currentLists.getFilePaths()) {
                            filepath.equalsIgnoreCase(metadata.getPathLower());
                        }
                    }

                    // Files under a pending remote delete are not downloaded, because the delete
                    // is queued to remove them.
                    Boolean download = true;
                    for (String fname : currentLists.getDeletePaths()) {
                        if (metadata.getPathLower().startsWith(fname)) {
                            download = false;
                            break;
                        }
                    }

                    if (download) {
                        queueDownload(metadata.getPathLower());
                    }
                }
            }

            if (currentLists.getFilePaths().size() > 0
                    || currentLists.getDownloadPaths().size() > 0)
            {
                reportSyncStart();
            }

            // Downloads are sorted with DropboxLists.sortOrder, the same order used for uploads.
            if (currentLists.getDownloadPaths().size() > 1)
            {
                Collections.sort(currentLists.getDownloadPaths(), DropboxLists.sortOrder);
            }

            savePaused = false;
            saveLists();

            // The cursor is stored only after this page's changes are queued and saved. If the
            // page fails part-way, the next listing starts again from the old cursor and reads the
            // page again.
            syncJournal.setCursor(result.getCursor());

            // Further pages are read within the same step by recursion. Only the last page posts
            // the next step.
            if (result.getHasMore()) {
                listRemoteChanges();
                return;
            }
            scheduleNext();
        }
        catch (ListFolderErrorException ex)
        {
            // deltaPending is set again, so the next step, allowed by handleError's single retry,
            // lists again.
            deltaPending = true;
            handleError(ex);
        }
        catch (ListFolderContinueErrorException ex)
        {
            // When the server rejects a stale cursor with a reset, the whole index is rebuilt.
            // rebuildIndex clears the journal and therefore the cursor, so the next delta starts a
            // full listing. Any other continue error is handled like a listing error.
            if (ex.errorValue.isReset())
            {
                rebuildIndex();
                scheduleNext();
            }
            else
            {
                deltaPending = true;
                handleError(ex);
            }
        }
        catch (Exception ex)
        {
            deltaPending = true;
            handleError(ex);
        }
    }

    private void onIdle()
    {

    }

    /**
     * An invalid token logs out and ends the run. Any other error first posts the same step once
     * more. A second consecutive failure is reported and ends the run with status 1003; successful
     * steps reset retryPending, so the one retry applies to each run of failures.
     */
    private void handleError(Exception ex)
    {
        if (ex instanceof InvalidAccessTokenException)
        {
            revokeAccess();
            finishSync();
            return;
        }

        ex.printStackTrace();
        if (!retryPending)
        {
            //Retry once before giving up
            retryPending = true;
            scheduleNext();
            return;
        }

        ErrorReporter.report(ex);
        finishSync();
    }

    /**
     * Clearing busy stops processQueue at its next step, while the step already running completes.
     * downloadAllowed is always cleared, and uploadAllowed is cleared only when stopUploads is
     * true.
     */
    private static void setSyncFlags(Boolean stopUploads)
    {
        busy = false;
        downloadAllowed = false;
        if (stopUploads)
        {
            uploadAllowed = false;
        }
    }

    /**
     * Makes the path start with exactly one slash and lowercases it. Returns null when the path
     * must not be added: when its length is neither above 32 nor exactly 9, or when the list
     * already holds it, ignoring case. Example: "data.ord" becomes "/data.ord", 9 characters long,
     * and is kept.
     */
    private String normalizePath(String path, ArrayList<String> cacheList)
    {
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        else if (path.startsWith("//"))
        {
            if (path.length() > 2)
            {
                path = path.substring(1);
            }
        }
        Boolean isFile = path.length() > 32;
        if (!isFile && path.length() != 9)
        {
            //Only entry paths and the root data.ord are queued
            return null;
        }

        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
        path = path.toLowerCase(Locale.ENGLISH);
        //Check exists
        for (String pathAtom : cacheList)
        {
            if (pathAtom.equalsIgnoreCase(path))
            {
                return null;
            }
        }
        return path;
    }

    /**
     * Inserts at the given index. Failed downloads use index 0 to go back to the head of the
     * queue.
     */
    private void insertUnique(String path, ArrayList<String> cacheList, int index)
    {
        path = normalizePath(path, cacheList);
        if (path != null) {
            cacheList.add(index, path);
            saveLists();
        }
    }

    private void addUnique(String path, ArrayList<String> cacheList)
    {
        path = normalizePath(path, cacheList);
        if (path != null) {
            cacheList.add(path);
            saveLists();
        }
    }

    /**
     * Removes every item that starts with path. The match is case-sensitive, and items are stored
     * lowercased, so path has to be lowercase to match.
     */
    private void removePrefixed(String path, ArrayList<String> cacheList)
    {
        Iterator<String> iterator = cacheList.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().startsWith(path))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Folder creation is queued in the lists of every known account, not only the current one.
     */
    private void addToFolderLists(String rPath)
    {
        for (DropboxLists lists : listsByUser.values())
        {
            addUnique(rPath, lists.getFolderPaths());
        }
    }

    /**
     * The marker makes processPending requeue the whole entry instead of uploading a single file
     * under it.
     */
    private void markRemoteEntry(String rPath)
    {
        addUnique(rPath, currentLists.getRemovedEntryPaths());
    }

    /**
     * The marker makes processPending requeue the whole folder the next time a file under it comes
     * up for upload.
     */
    private void markRemoteFolder(String rPath)
    {
        addUnique(rPath, currentLists.getRemovedPaths());
    }

    public static void requestDelete(String rPath)
    {
        try {
            Context context = AppContextHolder.context;
            Intent intentMsg = new Intent(context, DropboxManager.class);
            intentMsg.putExtra("CD", "DD");
            intentMsg.putExtra("PD", rPath);
            context.startService(intentMsg);

        }catch (Exception ex){
            ErrorReporter.report(ex);
        }
    }

    /**
     * Queues a remote delete of the folder in the lists of every account and drops anything
     * pending beneath it. The removed markers are cleared only in the current lists. Does nothing
     * until currentLists exists.
     */
    private void deleteRemoteFolder(String rPath)
    {
        if (rPath == null || currentLists == null)
            return;

        if (!rPath.startsWith("/"))
        {
            rPath = "/" + rPath;
        }
        markRemoteDeleted(rPath);
        for (DropboxLists lists : listsByUser.values())
        {
            removePrefixed(rPath, lists.getFolderPaths());
            removePrefixed(rPath, lists.getFilePaths());
            removePrefixed(rPath, lists.getDownloadPaths());
        }
        removePrefixed(rPath, currentLists.getRemovedPaths());
        removePrefixed(rPath, currentLists.getRemovedEntryPaths());

        // Dropping the folder's data.xfo revision means a later upload of that file uses ADD mode.
        String xfoFile = rPath + "/data.xfo";
        syncJournal.remove(xfoFile);
    }

    /**
     * A delete is queued for every known account, since every account's lists may still hold the
     * path.
     */
    private void markRemoteDeleted(String rPath)
    {
        for (DropboxLists lists : listsByUser.values())
        {
            addUnique(rPath, lists.getDeletePaths());
        }
    }

    private void addToUploadLists(String rPath)
    {
        for (DropboxLists lists : listsByUser.values())
        {
            addUnique(rPath, lists.getFilePaths());
        }
    }

    private void queueDownload(String rPath)
    {
        addUnique(rPath, currentLists.getDownloadPaths());
    }

    /**
     * Queues the entry's remote folder and its four data files. queueFileUpload skips any of the
     * files that are missing locally.
     */
    private void queueEntryUpload(String physicalName, String localDirectory)
    {
        if (physicalName == null || localDirectory == null)
            return;

        addToFolderLists ("/" + localDirectory + "/" + physicalName);

        String[] fileExts = {"xpr", "ctf", "jpg", "xfo"};

        for (String ext : fileExts)
        {
            uploadIfValid(physicalName, localDirectory, ext);
        }
    }

    /**
     * Like deleteRemoteFolder, but for a single entry. The revisions of its four files are removed
     * from the journal, so an entry uploaded again later uses ADD mode instead of update.
     */
    private void deleteFolderData(String physicalName, String localFolder)
    {
        if (physicalName == null || localFolder == null || currentLists == null)
            return;

        String rPath = "/" + localFolder + "/" + physicalName;
        markRemoteDeleted(rPath);
        for (DropboxLists lists : listsByUser.values())
        {
            removePrefixed(rPath, lists.getFolderPaths());
            removePrefixed(rPath, lists.getFilePaths());
            removePrefixed(rPath, lists.getDownloadPaths());
        }
        removePrefixed(rPath, currentLists.getRemovedEntryPaths());

        String[] fileExts = {"xpr", "ctf", "jpg", "xfo"};

        for (String ext : fileExts)
        {
            String filePath = rPath + "/data." + ext;
            syncJournal.remove(filePath);
        }
    }

    /**
     * Queues the file for upload in the lists of every account when it exists locally, then
     * cancels pending remote deletes that start with its path, cut to at most its first 66
     * characters.
     */
    private void queueFileUpload(String rFilePath)
    {
        if (rFilePath == null)
            return;

        // The existence check uses the path as given, before a leading slash is added below.
        String localPath = StoragePaths.getLocalPath(rFilePath);
        if (StoragePaths.exists(localPath))
        {
            addToUploadLists(rFilePath);
        }

        if (!rFilePath.startsWith("/"))
        {
            rFilePath = "/" + rFilePath;
        }
        if (rFilePath.length() >= 66)
        {
            rFilePath = rFilePath.substring(0, 66);
        }
        for (DropboxLists lists : listsByUser.values())
        {
            removePrefixed(rFilePath, lists.getDeletePaths());
        }
    }

    private void uploadIfValid(String physicalName, String localDirectory, String ext)
    {
        if (localDirectory == null || ext == null)
            return;

        // Without a physical name the file belongs to the folder itself: ("dir", null, "xfo")
        // gives "dir/data.xfo", while ("dir", "name", "xfo") gives "dir/name/data.xfo".
        String rFilePath = (physicalName == null) ? (localDirectory + "/data." + ext) : (localDirectory + "/" + physicalName + "/" + "data." + ext);

        queueFileUpload(rFilePath);
    }

    /**
     * Queues the folder for creation, and its data.xfo for upload when that file exists locally.
     */
    private void syncFolder(String physicalPath)
    {
        if (physicalPath == null)
            return;

        addToFolderLists(physicalPath);

        String rFilePath = physicalPath + "/data.xfo";

        String localPath = StoragePaths.getLocalPath(rFilePath);
        if (StoragePaths.exists(localPath))
        {
            addToUploadLists(rFilePath);
        }
    }

    private void processDownload(String rPath)
    {
        String localPath = StoragePaths.getStoragePath() + rPath;
        downloadIfChanged(rPath, localPath);
    }

    /**
     * Creates the folder at the head of the queue remotely and dequeues it. A conflict at the path
     * also counts as done. Insufficient space stops the run and all transfers; other errors leave
     * the folder at the head for handleError.
     */
    private void createRemoteFolder(String rPath)
    {
        try
        {
            client.files().createFolderV2(rPath);
            currentLists.getFolderPaths().remove(0);
            retryPending = false;
            scheduleNext();
        }
        catch (CreateFolderErrorException ex)
        {
            if (ex.errorValue.isPath() && ex.errorValue.getPathValue().isInsufficientSpace())
            {
                notifyStorageFull();
            }
            else if (ex.errorValue.isPath() && ex.errorValue.getPathValue().isConflict())
            {
                currentLists.getFolderPaths().remove(0);
                scheduleNext();
            }
            else
            {
                handleError(ex);
            }
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    /**
     * Ends the run and blocks both transfer directions until the next startSync allows them again,
     * then shows a short toast 20 dp below the top of the screen.
     */
    private void notifyStorageFull()
    {
        finishSync();
        setSyncFlags(true);
        final Toast toast = Toast.makeText(AppContextHolder.context, AppContextHolder.getString(R.string.kDropboxStorageFull), Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.TOP, 0, AppContextHolder.dpToPx(20));
        toast.show();
    }

    /**
     * Works the head of the upload queue. Order files are always overwritten remotely, unless a
     * remote removal marker covers them. Other files under a removal marker requeue their whole
     * entry or folder and drop the marker, so the head item is uploaded at a later step. Files
     * missing locally are dropped from every account's queue.
     */
    private void processPending(String rPath)
    {
        String parentPath = FileNames.getParentPath(rPath);
        String cacheRev = syncJournal.getRev(rPath);

        String localPath = StoragePaths.getStoragePath() + rPath;

        if (rPath.endsWith("ord"))
        {
            for (String ignoredPath : currentLists.getRemovedPaths())
            {
                if (rPath.startsWith(ignoredPath))
                {
                    scheduleNext();
                    return;
                }
            }
            overwriteFile(rPath, localPath);
            return;
        }

        Boolean allowed = true;
        for (String ignoredPath : currentLists.getRemovedEntryPaths()) {
            if (rPath.startsWith(ignoredPath)) {
                FSEntry entry = new FSEntry(null, null, null);
                parsePath(parentPath, entry);
                String physicalName = entry.getPhysicalName();
                String physicalDirectory = entry.getPhysicalDirectory();

                queueEntryUpload(physicalName, physicalDirectory);
                removePrefixed(ignoredPath, currentLists.getRemovedEntryPaths());
                storage.updateFolder(physicalDirectory, false);
                allowed = false;
                break;
            }
        }

        for (String ignoredPath : currentLists.getRemovedPaths())
        {
            if (rPath.startsWith(ignoredPath)) {
                syncFolder((ignoredPath.startsWith("/") && ignoredPath.length() > 1) ? ignoredPath.substring(1) : ignoredPath);
                // When the parent path is longer than 33 characters, it is also parsed into
                // directory and name, and that entry is requeued.
                if (parentPath.length() > 33)
                {
                    FSEntry entry = new FSEntry(null, null, null);
                    parsePath(parentPath, entry);
                    queueEntryUpload(entry.getPhysicalName(), entry.getPhysicalDirectory());
                }
                removePrefixed(ignoredPath, currentLists.getRemovedPaths());
                storage.updateFolder(null, false);

                allowed = false;
                break;
            }
        }

        if (!allowed)
        {
            scheduleNext();
            return;
        }
        if (!StoragePaths.exists(localPath))
        {
            for (DropboxLists lists : listsByUser.values())
            {
                removePrefixed(rPath, lists.getFilePaths());
            }
            scheduleNext();
            return;
        }
        // cacheRev was read before any of the requeuing above, and decides between ADD and update
        // mode.
        processUpload(rPath, cacheRev, localPath);
    }

    /**
     * During a full scan, a file with no known revision is first compared with the remote copy by
     * content hash. On a match the revision is only recorded and the item dequeued. Any error in
     * the check falls through to a normal upload.
     */
    private void processUpload(String rPath, String rev, String localPath)
    {
        if (rev == null && fullScanNeeded) {
            try {
                Metadata metadata = client.files().getMetadata(rPath);
                if (metadata instanceof FileMetadata) {
                    FileMetadata remoteFile = (FileMetadata) metadata;
                    String localHash = ContentHasher.contentHash(localPath);
                    // The server's hash is lowercased before comparing, so ContentHasher's result
                    // has to be lowercase for a match.
                    Boolean sameFile = remoteFile.getContentHash().toLowerCase(Locale.ENGLISH).equals(localHash);
                    if (sameFile) {
                        syncJournal.putRev(remoteFile.getRev(), remoteFile.getPathLower());
                        currentLists.getFilePaths().remove(0);
                        scheduleNext();
                        return;
                    }
                }
            } catch (Exception ignore) {
            }
        }

        uploadFile(rPath, rev, localPath);
    }

    /**
     * The upload reads from a copy in the data directory, so changes to the original during the
     * transfer do not reach the stream. The copy is deleted in finally on every path.
     */
    private void uploadFile(String rPath, String rev, String localPath)
    {
        FileInputStream in = null;
        File temp = null;
        try {
            File source = new File(localPath);
            temp = new File(StoragePaths.getDataPath() + "/dbul.tmp");
            StoragePaths.copyFile(source, temp);
            if (!uploadAllowed)
            {
                scheduleNext();
                return;
            }

            in = new FileInputStream(temp);
            // ADD conflicts when a file already exists at the path, and update(rev) conflicts when
            // the remote revision has moved on. Both cases reach the conflict branch below.
            WriteMode mode = (rev == null) ? WriteMode.ADD : WriteMode.update(rev);
            UploadBuilder uploader = client.files().uploadBuilder(rPath);
            uploader.withMode(mode);
            uploader.withAutorename(false);
            uploader.withMute(true);
            FileMetadata metadata = uploader.uploadAndFinish(in);

            retryPending = false;
            // The journal keeps the new revision, so the next listing skips this file instead of
            // downloading it again.
            syncJournal.putRev(metadata.getRev(), metadata.getPathLower());
            currentLists.getFilePaths().remove(0);
            scheduleNext();
        } catch (UploadErrorException ex) {
            if (ex.errorValue.isPath() && ex.errorValue.getPathValue().getReason().isConflict())
            {
                // On a conflict, a path 42 characters long is queued for download instead of being
                // uploaded. Other files go to fetchFileIfChanged; when it returns true it has
                // already removed the entry's uploads itself.
                if (rPath.length() == 42)
                {
                    queueDownload(rPath);
                    currentLists.getFilePaths().remove(0);
                }
                else if (!fetchFileIfChanged(rPath, localPath))
                {
                    currentLists.getFilePaths().remove(0);
                }
                scheduleNext();
            }
            else if (ex.errorValue.isPath() && ex.errorValue.getPathValue().getReason().isInsufficientSpace())
            {
                notifyStorageFull();
            }
            else
            {
                handleError(ex);
            }
        } catch (Exception ex) {
            handleError(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    //Discard
                }
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Same flow as uploadFile, but in OVERWRITE mode, so a conflict cannot stop the upload and
     * only a lack of space is handled separately.
     */
    private void overwriteFile(String rPath, String localPath)
    {
        FileInputStream in = null;
        File temp = null;
        try {
            File source = new File(localPath);
            temp = new File(StoragePaths.getDataPath() + "/dbul.tmp");
            StoragePaths.copyFile(source, temp);
            if (!uploadAllowed)
            {
                scheduleNext();
                return;
            }

            in = new FileInputStream(temp);
            UploadBuilder uploader = client.files().uploadBuilder(rPath);
            uploader.withMode(WriteMode.OVERWRITE);
            uploader.withAutorename(false);
            uploader.withMute(true);
            FileMetadata metadata = uploader.uploadAndFinish(in);

            retryPending = false;
            syncJournal.putRev(metadata.getRev(), metadata.getPathLower());
            currentLists.getFilePaths().remove(0);
            scheduleNext();
        } catch (UploadErrorException ex) {
            if (ex.errorValue.isPath() && ex.errorValue.getPathValue().getReason().isInsufficientSpace())
            {
                notifyStorageFull();
            }
            else
            {
                handleError(ex);
            }
        } catch (Exception ex) {
            handleError(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    //Discard
                }
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Deletes the path at the head of the queue. A path that is not found remotely counts as
     * already deleted.
     */
    private void deleteRemote(String rPath)
    {
        try
        {
            client.files().deleteV2(rPath);
            currentLists.getDeletePaths().remove(0);
            retryPending = false;
            scheduleNext();
        }
        catch (DeleteErrorException ex)
        {
            if (ex.errorValue.isPathLookup())
            {
                if (ex.errorValue.getPathLookupValue().isNotFound())
                {
                    currentLists.getDeletePaths().remove(0);
                    scheduleNext();
                    return;
                }
            }
            handleError(ex);
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    /**
     * Serializes the map to a temporary file first, then moves the current file to .bak and the
     * temporary file into its place. loadLists falls back to the .bak copy when the current file
     * cannot be read. The settings are saved every time too.
     */
    private void saveLists()
    {
        if (savePaused)
            return;

        String dbPath = StoragePaths.getDataPath() + "/dbmgr.dat";
        String dbTmpPath = StoragePaths.getDataPath() + "/dbmgr.dat.tmp";
        String dbBakPath = StoragePaths.getDataPath() + "/dbmgr.dat.bak";

        ObjectOutputStream oos = null;
        try {
            FileOutputStream fout = new FileOutputStream(dbTmpPath);
            BufferedOutputStream bos = new BufferedOutputStream(fout);

            oos = new ObjectOutputStream(bos);
            oos.writeObject(listsByUser);
            // The explicit close flushes the buffered stream before the renames. The close in
            // finally then runs a second time.
            oos.close();

            File listDat = new File(dbPath);
            if (listDat.exists())
            {
                File listBak = new File(dbBakPath);
                if (listBak.exists())
                    listBak.delete();
                listDat.renameTo(listBak);
            }
            File listTmp = new File(dbTmpPath);
            if (listTmp.exists())
            {
                listDat = new File(dbPath);
                if (listDat.exists())
                    listDat.delete();
                listTmp.renameTo(listDat);
            }
        } catch(FileNotFoundException ex) {
            ErrorReporter.report(ex);
        } catch(IOException ex) {
            ErrorReporter.report(ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    ErrorReporter.report(ex);
                }
            }
        }
        saveSettings();
    }

    /**
     * An IntentService stops once its queue is empty, so each new instance has to run initialize
     * again.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        needsInit = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches on the command in the CD extra. Connect, finish-auth, logout and sync start run
     * even while unlinked; every other command needs initialize to have succeeded. Unknown
     * commands do nothing.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        Bundle params = workIntent.getExtras();
        if (params == null)
            return;

        String cd = params.getString("CD");

        if (cd == null)
            return;

        // Runs before the commands, so finishAuth sees the current state and startSync has the
        // client and lists it needs.
        Boolean syncReady = initialize();

        if (cd.equals("CT"))
        {
            showLoginPrompt();
        }
        else if (cd.equals("FT"))
        {
            finishAuth();
        }
        else if (cd.equals("DT"))
        {
            revokeAccess();
        }
        else if (cd.equals("UE"))
        {
            startSync();
        }

        if (!syncReady)
            return;

        if (cd.equals("PN"))
        {
            processQueue();
        }
        else if (cd.equals("UF"))
        {
            String fName = params.getString("PF");
            String folder = params.getString("PD");
            String ext = params.getString("EX");
            // Non-null extras choose the action: all three upload one file, prefix and folder
            // queue a whole entry, and a prefix alone is taken as a file path.
            if (fName != null && folder != null && ext != null)
            {
                uploadIfValid(fName, folder, ext);
            }
            else if (fName != null && folder != null)
            {
                queueEntryUpload(fName, folder);
            }
            else if (fName != null)
            {
                queueFileUpload(fName);
            }
        }
        else if (cd.equals("UD"))
        {
            String folder = params.getString("PD");
            if (folder != null)
            {
                syncFolder(folder);
            }
        }
        else if (cd.equals("DF"))
        {
            String fName = params.getString("PF");
            String folder = params.getString("PD");
            if (fName != null && folder != null)
            {
                deleteFolderData(fName, folder);
            }
        }
        else if (cd.equals("DD"))
        {
            String folder = params.getString("PD");
            if (folder != null)
            {
                deleteRemoteFolder(folder);
            }
        }
        else if (cd.equals("RT"))
        {
            rebuildIndex();
        }
    }

    /**
     * Resolves an upload conflict. Returns false, after recording the remote revision, when the
     * remote copy matches the local file by hash, or for xfo and xpr files by parsed XML equality.
     * Otherwise it refreshes a locally known entry, drops its uploads and queues all four of its
     * files for download, then returns true.
     */
    private Boolean fetchFileIfChanged(String rPath, String localPath)
    {
        if (rPath == null)
            return false;

        //Don't download the file if it is unchanged
        try {
            String localHash = ContentHasher.contentHash(localPath);
            // An empty local hash skips the hash comparison and goes on to the XML check.
            if (!localHash.equals(""))
            {
                Metadata metadata = client.files().getMetadata(rPath);
                if (metadata instanceof FileMetadata) {
                    FileMetadata remoteFile = (FileMetadata) metadata;
                    if (localHash.equals(remoteFile.getContentHash().toLowerCase(Locale.ENGLISH))) {
                        syncJournal.putRev(remoteFile.getRev(), remoteFile.getPathLower());
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
        }

        FileOutputStream out = null;
        File temp = null;

        try {
            //XML files are compared by content
            if (FileNames.getExtension(rPath).equalsIgnoreCase("xfo")
            || FileNames.getExtension(rPath).equalsIgnoreCase("xpr")) {
                temp = new File(StoragePaths.getDataPath() + "/dbcf.tmp");
                if (temp.exists())
                    temp.delete();
                out = new FileOutputStream(temp);

                // The remote copy is downloaded to its own temporary file, which finally deletes.
                FileMetadata metadata = client.files().download(rPath).download(out);
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setNamespaceAware(true);
                // set the factory to work the way we want
                documentBuilderFactory.setCoalescing(true);
                // Coalescing text and ignoring comments and whitespace between elements keep
                // formatting differences from making the two documents unequal.
                documentBuilderFactory.setIgnoringElementContentWhitespace(true);
                documentBuilderFactory.setIgnoringComments(true);
                try {
                    // This feature makes the parser reject any document that declares a DOCTYPE.
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    //Not supported by every parser
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                Document localDocument = documentBuilder.parse(new File(localPath));
                localDocument.normalizeDocument();

                Document remoteDocument = documentBuilder.parse(temp);
                remoteDocument.normalizeDocument();

                // isEqualNode compares the parsed trees node by node, so equal content in a
                // different layout counts as unchanged.
                if (localDocument.isEqualNode(remoteDocument))
                {
                    syncJournal.putRev(metadata.getRev(), metadata.getPathLower());
                    return false;
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        } finally {
            try {
                if (out != null)
                {
                    out.close();
                }
                if (temp != null)
                    temp.delete();
            }catch (Exception ex) {
            }
        }

        Boolean fetched = true;
        FSEntry entry = new FSEntry(null, null, null);
        parsePath(rPath, entry);
        String physicalName = entry.getPhysicalName();
        String physicalDirectory = entry.getPhysicalDirectory();

        try {
            // For files other than xfo, when the entry's data.xfo has no known revision and is
            // still queued for upload, the remote copy is not fetched and the caller drops the
            // head item.
            if (!FileNames.getExtension(rPath).equalsIgnoreCase("xfo"))
            {
                String xfoPath = "/" + physicalDirectory + "/" + physicalName + "/data.xfo";
                String xfoRev = syncJournal.getRev(xfoPath);

                if (xfoRev == null) {
                    for (String filePath : currentLists.getFilePaths()) {
                        if (xfoPath.equalsIgnoreCase(filePath)) {
                            fetched = false;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex);
        }

        if (fetched)
        {
            FSEntry storageEntry = storage.findEntry(physicalName, physicalDirectory);
            // Only entries present locally are refreshed and downloaded. An unknown entry returns
            // false.
            if (storageEntry != null )
            {
                storage.refreshEntry(storageEntry.getLogicalDirectoryName(), storageEntry.getPhysicalName(), storageEntry.getPhysicalDirectory());

                String checkPath = "/" + physicalDirectory + "/" + physicalName;
                removePrefixed(checkPath, currentLists.getFilePaths());
                String[] fileExts = {"xpr", "ctf", "jpg", "xfo"};

                for (String ext : fileExts)
                {
                    queueDownload(checkPath + "/data." + ext);
                }
            }
            else
                fetched = false;
        }
        return fetched;
    }

    /**
     * Removes the entry with this physical name from every other folder, keeping the one in
     * physicalDirectory, and collects at most one match per folder. Entries are removed after the
     * scan, so the storage lists are not changed while they are being walked.
     */
    private void pruneEntries(String physicalName, String physicalDirectory)
    {
        if (physicalName == null || physicalDirectory == null)
            return;

        //Remove the same entry from every other folder
        ArrayList<FSEntry> duplicates = new ArrayList<>();
        for (FSEntry folder : storage.getDirectories())
        {
            if (folder.getPhysicalName().equals(physicalDirectory))
                continue;
            for (FSEntry entry : storage.getEntries(folder.getPhysicalName()))
            {
                if (entry.getPhysicalName().equals(physicalName))
                {
                    duplicates.add(entry);
                    break;
                }
            }
        }
        for (FSEntry entry : duplicates)
        {
            storage.removeEntry(entry.getPhysicalName(), entry.getPhysicalDirectory());
        }
    }

    /**
     * During a full scan, a local file whose hash matches the remote one is only recorded in the
     * journal and dequeued. Any error in the check falls through to a full download.
     */
    private void downloadIfChanged(String rPath, String localPath)
    {
        if (fullScanNeeded) {
            try {
                String localHash = ContentHasher.contentHash(localPath);
                if (!localHash.equals("")) {
                    Metadata metadata = client.files().getMetadata(rPath);
                    if (metadata instanceof FileMetadata) {
                        FileMetadata remoteFile = (FileMetadata) metadata;
                        if (localHash.equals(remoteFile.getContentHash().toLowerCase(Locale.ENGLISH))) {
                            syncJournal.putRev(remoteFile.getRev(), remoteFile.getPathLower());
                            currentLists.getDownloadPaths().remove(0);
                            scheduleNext();
                            return;
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
        downloadFile(rPath, localPath);
    }

    /**
     * Downloads into a temporary file and replaces the local file by renaming, then records the
     * revision and dequeues. For xfo and ord files not covered by a pending delete it also updates
     * storage: entry files create or rename entries, order files reload an order, and folder xfo
     * files create or rename folders.
     */
    private void downloadFile(final String rPath, final String localPath)
    {
        FileOutputStream fos = null;
        try
        {
            File temp = new File(StoragePaths.getDataPath() + "/dbdl.tmp");
            fos = new FileOutputStream(temp);
            FileMetadata metadata = client.files().download(rPath).download(fos);
            fos.close();

            // When downloads were blocked meanwhile, the temporary file is not moved and the item
            // stays queued.
            if (!downloadAllowed)
            {
                scheduleNext();
                return;
            }

            File dest = new File(localPath);
            if (dest.exists())
            {
                dest.delete();
            }
            temp.renameTo(dest);
            syncJournal.putRev(metadata.getRev(), metadata.getPathLower());
            retryPending = false;
            currentLists.getDownloadPaths().remove(0);
            String fileName = metadata.getName();
            String fileExt = FileNames.getExtension(fileName);
            String localDir = metadata.getPathLower();
            localDir = FileNames.getParentPath(localDir);
            if (localDir.startsWith("/") && localDir.length() > 1)
            {
                localDir = localDir.substring(1);
            }
            String fileLogicalName = null;

            if (fileExt.equalsIgnoreCase("xfo") || fileExt.equalsIgnoreCase("ord")) {

                Boolean process = true;
                for (String fname : currentLists.getDeletePaths()) {
                    if (metadata.getPathLower().startsWith(fname)) {
                        process = false;
                        break;
                    }
                }
                if (process) {
                    String physicalName = null;
                    String physicalDirectory = null;
                    // A parent path longer than 34 characters, once its leading slash is removed,
                    // is parsed as a directory and an entry name.
                    if (localDir.length() > 34) {
                        FSEntry entry = new FSEntry(null, null, null);
                        parsePath(localDir, entry);
                        physicalName = entry.getPhysicalName();
                        physicalDirectory = entry.getPhysicalDirectory();
                        fileLogicalName = StoragePaths.readLogicalName(localDir);

                        FSEntry storageEntry = storage.findEntry(physicalName, physicalDirectory);
                        if (storageEntry == null) {
                            if (fileLogicalName != null && physicalName != null && physicalDirectory != null) {
                                FSEntry parentFolder = storage.findFolder(physicalDirectory);
                                if (parentFolder == null) {
                                    // Picks the first default name not in use. If "X (1)" is
                                    // taken, folderCount reaches 2 and "X (2)" is used.
                                    int folderCount = 0;
                                    String folderName = null;
                                    while (folderName == null)
                                    {
                                        folderCount++;
                                        folderName = AppContextHolder.getString(R.string.kFolderDefaultName) + " (" + folderCount + ")";

                                        if (storage.hasFolderName(folderName))
                                        {
                                            folderName = null;
                                        }
                                    }
                                    storage.addFolder(folderName, physicalDirectory, true);
                                    // The new folder's data.xfo is queued for download, so its
                                    // stored logical name replaces the default one.
                                    queueDownload("/" + physicalDirectory + "/" + "data.xfo");
                                }
                                storage.addEntry(fileLogicalName, physicalName, physicalDirectory, true);
                                // An entry added under this directory is removed from every other
                                // folder, so each physical name stays in one folder.
                                pruneEntries(physicalName, physicalDirectory);
                            }
                        } else if (fileLogicalName != null) {
                            if (!storageEntry.getLogicalDirectoryName().equals(fileLogicalName)) {
                                storageEntry.setLogicalDirectoryName(fileLogicalName);
                                storage.save();
                            }
                        }
                    } else if (fileExt.equalsIgnoreCase("ord")) {
                        // A root order file has the parent "/", which is 1 character long, and the
                        // root order is reloaded by passing null.
                        if (localDir.length() == 1) {
                            storage.loadOrder(null);
                        } else {
                            storage.loadOrder(localDir);
                        }
                    } else if (fileExt.equalsIgnoreCase("xfo")) {
                        fileLogicalName = StoragePaths.readLogicalName(localDir);
                        FSEntry folder = storage.findFolder(localDir);
                        if (folder == null) {
                            if (fileLogicalName != null && localDir != null) {
                                storage.addFolder(fileLogicalName, localDir, true);
                            }
                        } else if (fileLogicalName != null) {
                            if (!folder.getLogicalDirectoryName().equals(fileLogicalName)) {
                                folder.setLogicalDirectoryName(fileLogicalName);
                                storage.save();
                            }
                        }
                    }
                }
            }
            scheduleNext();
        } catch (DownloadErrorException ex) {
            // A path that is not found is dropped. Any other error puts the path back at the head
            // of the queue, if it is missing, so the retry works on it again.
            Boolean doRetry = true;
            if (ex.errorValue.isPath() && ex.errorValue.getPathValue().isNotFound())
            {
                doRetry = false;
                currentLists.getDownloadPaths().remove(rPath);
            }
            if (doRetry) {
                insertUnique(rPath, currentLists.getDownloadPaths(), 0);
            }
            handleError(ex);
        } catch (Exception ex) {
            insertUnique(rPath, currentLists.getDownloadPaths(), 0);
            handleError(ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * arg1 carries the status code, 1000 to 1003, and arg2 carries the percentage.
     */
    private void sendProgress(int status, int percent)
    {
        Message message = Message.obtain();
        message.arg1 = status;
        message.arg2 = percent;
        try {
            progressMessenger.send(message);
        } catch (RemoteException ex) {
            Log.w(DropboxManager.class.getName(), "Exception sending message", ex);
        }
    }

    //Splits "/directory/name/..." into the entry's physical directory and name
    private static void parsePath(String path, FSEntry entry)
    {
        if (path == null)
            return;

        // Takes the first non-empty part as the directory and the next part as the name, both
        // lowercased, and ignores the rest. "/abc/def/data.xfo" splits into "", "abc", "def",
        // "data.xfo", giving directory abc and name def. The loop stops before the last part, so
        // "/abc" leaves the entry unchanged.
        String[] parts = path.split("\\/");
        for (int index = 0; index < parts.length - 1; index++)
        {
            if (parts[index].length() > 0)
            {
                try {
                    entry.setPhysicalDirectory(parts[index].toLowerCase(Locale.ENGLISH));
                    index++;
                    entry.setPhysicalName(parts[index].toLowerCase(Locale.ENGLISH));
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
                return;
            }
        }
    }
}
