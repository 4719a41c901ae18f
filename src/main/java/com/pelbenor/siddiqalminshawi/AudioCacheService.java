/*
 * Keeps an in-memory map of cached audio items for the current cache file, runs download, load,
 * save and update work through other services, and turns their local broadcasts into its own
 * AudioCache broadcasts. Callers reach it through AudioCacheApi once bound, or through start
 * intents handled in onStartCommand. Maps are also kept in a static registry keyed by cache file
 * name, so the loader, saver and merge steps can hand maps over by name. Only one load and one
 * save are tracked at a time, through loadingFile and savingFile. activeDownloads and pendingFiles
 * decide when the foreground notification goes away. Comparing lastChangeTime with lastSaveTime
 * decides whether a save is needed.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state shared by the nested receivers and the API methods is read and written through
 * AudioCacheService.this. onCreate must have run before any broadcast helper is called, because it
 * sets broadcastManager.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles AudioCacheLoader results. Two kinds of load report here: a normal load of the
     * current file, tracked in loadingFile, and a merge load started by mergeCacheFile. The
     * MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The nested negations test LOADED, CANCELLED, FILE_NOT_FOUND and ERROR in that order,
            // each handled in its own else branch. Any other action returns without effect.
            if (!"com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                if (!"com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    if (!"com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        if (!"com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            return;
                        }
                        String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                        boolean mergeAndDelete = intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.MERGE_AND_DELETE",false);
                        // Errors from merge loads are dropped. Only an error for the tracked
                        // normal load is reported.
                        if (mergeAndDelete || filename == null || !filename.equals(AudioCacheService.this.loadingFile)) {
                            return;
                        }
                        AudioCacheService.this.broadcastUnknownError();
                        // Clearing loadingFile matters because loadFile refuses a name equal to
                        // loadingFile, so leaving it set would block a retry of the same file.
                        AudioCacheService.this.loadingFile = "";
                        return;
                    } else {
                        String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                        boolean mergeAndDelete = intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.MERGE_AND_DELETE",false);
                        // A merge file the loader cannot find is recorded in preferences, so
                        // mergeCacheFile never asks for it again. A missing normal load is
                        // reported as an unknown error instead.
                        if (mergeAndDelete) {
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.broadcastUnknownError();
                            AudioCacheService.this.loadingFile = "";
                        }
                        return;
                    }
                } else {
                    String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                    // Only a cancellation whose name matches the tracked load is forwarded.
                    // Others, including merge loads with a different name, are ignored.
                    if (filename == null || !filename.equals(AudioCacheService.this.loadingFile)) {
                        return;
                    }
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                    return;
                }
            } else {
                String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                // A LOADED event with a missing or empty name is ignored.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        boolean mergedAndDeleted = false;
                        // The current file is never merged into itself. Going on would delete the
                        // current file's own stream file further down.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            // Nothing is merged, deleted or broadcast unless a map is registered
                            // under the loaded name in the static registry.
                            AudioCacheMap existingMap = AudioCacheService.findMap(filename);
                            if (existingMap != null) {
                                existingMap.deleteListener = AudioCacheService.this.deleteListener;
                                existingMap.statusListener = AudioCacheService.this.statusListener;
                                // The loaded map takes in the current map through mergeFrom and
                                // then replaces it. It is registered under currentFile, so the
                                // merged result belongs to the current cache file. Example:
                                // current "a", merge "b": b's map absorbs a's map, becomes
                                // cacheMap and is stored under "a".
                                if (existingMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    existingMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = existingMap;
                                AudioCacheService.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That is the file removed after its entries have
                                // been merged.
                                File mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                            // the result of deleting the merged cache file is ignored
                                        }
                                    }).execute(new String[]{mergedPath});
                                }
                                // Marking the merged file as not found makes later mergeCacheFile
                                // calls for it return without starting a load.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Removes the registry entry under the merged file's old name. The
                                // same map stays reachable under currentFile.
                                if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // The LOADED broadcast names the merged file, not currentFile.
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                        return;
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // Passing merge true means that, when a different map is registered under
                        // this name, whatever the current map gathered meanwhile is merged into it
                        // before it becomes cacheMap.
                        AudioCacheService.this.activateFile(filename, true);
                        // A queued load of the same name has now been served. Clearing it stops
                        // the saver receiver from starting it again.
                        if (filename.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                        return;
                    } else {
                        // A load that finishes after switchFile moved to another file is not
                        // activated. Only the loadingFile guard is released.
                        if (filename.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.loadingFile = "";
                        }
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFile. Each of SAVED, CANCELLED and ERROR clears
     * savingFile and then starts any non-empty queuedFile. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime takes the save's start time, not the time it finished, so
                    // changes made during the save stay unsaved. Example: save starts at 1000, a
                    // change at 1200, SAVED at 1500: lastSaveTime is 1000, 1200 > 1000, and
                    // hasUnsavedChanges stays true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastAudioCacheSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        // loadFile itself clears queuedFile when the names match. The clear after
                        // it covers the case where loadFile refused the name.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if (!"com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Any action other than SAVED, CANCELLED or ERROR is ignored.
                if (!"com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    return;
                }
                String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                // A failed save leaves lastSaveTime as it was, so the changes still count as
                // unsaved and a later saveIfChanged tries again.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastUnknownError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else {
                String filename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FILENAME");
                // A cancelled save also leaves lastSaveTime unchanged, so its changes still count
                // as unsaved.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. KEY is the source URI and PATH the
     * downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String targetFile = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.PATH");
                    // Autoplay is sent only when the result asks for it. A PendingIntent that was
                    // cancelled is ignored.
                    if (intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY",false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still pending counts against activeDownloads. A key that is not
                    // pending is just re-broadcast as downloaded.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingFiles.remove(key);
                        if (AudioCacheService.this.pendingFiles.isEmpty()) {
                            // pendingFiles is set back to null when empty, and isPending and
                            // trackPending treat null as empty.
                            AudioCacheService.this.pendingFiles = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, targetFile);
                        AudioCacheService.this.activeDownloads--;
                        // When the last tracked download ends, the counter is clamped at zero,
                        // unsaved changes are written and the foreground notification is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, targetFile);
                    }
                }
            } else if (!"com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater ERROR and CANCELLED send no broadcast. They only release the pending key
                // and the counter.
                if (!"com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    return;
                }
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingFiles.remove(key);
                    if (AudioCacheService.this.pendingFiles.isEmpty()) {
                        AudioCacheService.this.pendingFiles = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingFiles.remove(key);
                    if (AudioCacheService.this.pendingFiles.isEmpty()) {
                        AudioCacheService.this.pendingFiles = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts when it is tagged with the current cache file
     * or its URI is an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.AUDIO_CACHE_FILENAME");
            // requestDownload tags each download with currentFile as it was at start. After
            // switchFile, events from earlier downloads are tagged with the old file, so
            // isCacheFile is false for them.
            boolean isCacheFile = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFile);
            if ("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCacheFile || AudioCacheService.this.cacheMap.hasItem(key))) {
                    String file = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding to the pending set is idempotent, so a URI already added by
                    // requestDownload is not counted twice.
                    AudioCacheService.this.trackPending(key);
                    AudioCacheService.this.broadcastAudioCacheDownloading(key, file);
                }
            }
            // This is a separate if, not an else, so a DOWNLOADING event also runs through this
            // chain. The chain matches nothing for it.
            if ("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCacheFile || AudioCacheService.this.cacheMap.hasItem(key)) {
                        String file = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH");
                        // The downloaded flag is set before the status, and both land on the
                        // current map.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY",false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The decrement decision is taken before the key is removed, because
                        // isPending is false afterwards. Example: one download of the current
                        // file: pending, activeDownloads 1. On DOWNLOADED, decrement is true, the
                        // count drops to 0, changes are saved and the foreground is stopped.
                        boolean decrement = isCacheFile || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(key);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, file);
                        if (decrement) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also passed to
                    // AudioCacheUpdater with SET_DOWNLOADED, even when its URI is in the current
                    // map too. Its outcome comes back through AudioCacheUpdaterReceiver.
                    if (!isCacheFile) {
                        String targetFile = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && targetFile != null && !targetFile.isEmpty()) {
                            Intent updaterService = new Intent("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.action.SET_DOWNLOADED",null,AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, autoplay included.
                                // The three extras set after them replace any values with the same
                                // keys.
                                updaterService.putExtras(intent.getExtras());
                            }
                            updaterService.putExtra("com.pelbenor.siddiqalminshawi.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterService.putExtra("com.pelbenor.siddiqalminshawi.extra.KEY", key);
                            updaterService.putExtra("com.pelbenor.siddiqalminshawi.extra.PATH", targetFile);
                            // ContextCompat starts it as a foreground service on platforms that
                            // require this and as a plain service before them.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            } else if ("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCacheFile || AudioCacheService.this.cacheMap.hasItem(key))) {
                    long count = intent.getLongExtra("com.pelbenor.siddiqalminshawi.extra.PROGRESS_BYTES", 0L);
                    long length = intent.getLongExtra("com.pelbenor.siddiqalminshawi.extra.TOTAL_BYTES", 0L);
                    String targetFile = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH");
                    String contextText = "";
                    if (targetFile != null) {
                        // The notification text is the last path segment, split on '/' or, failing
                        // that, on '\\'. Example: "/data/x/a.mp3" gives "a.mp3". A path with
                        // neither separator is shown whole.
                        int sepIndex = targetFile.lastIndexOf('/');
                        if (sepIndex < 0) {
                            sepIndex = targetFile.lastIndexOf('\\');
                        }
                        if (sepIndex >= 0) {
                            contextText = targetFile.substring(sepIndex + 1);
                        } else {
                            contextText = targetFile;
                        }
                    }
                    // The shared builder is reused and posted under the foreground notification's
                    // id, so progress updates replace the foreground notification.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(contextText).setProgress((int)length, (int)count, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI");
                // A cancelled download gets status CANCELLED and releases its pending entry and
                // counter the same way DOWNLOADED does.
                if (key != null && key.length() > 0 && (isCacheFile || AudioCacheService.this.cacheMap.hasItem(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCacheFile || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(key);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCacheFile || AudioCacheService.this.cacheMap.hasItem(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty ERROR_MESSAGE is broadcast as is. Otherwise a generic error
                    // broadcast is sent.
                    String errorMessage = intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastAudioCacheError(errorMessage);
                    } else {
                        AudioCacheService.this.broadcastUnknownError();
                    }
                    if (isCacheFile || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(key);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) {
                                AudioCacheService.this.pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public static final String ACTION_DELETE = "com.pelbenor.siddiqalminshawi.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.pelbenor.siddiqalminshawi.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.pelbenor.siddiqalminshawi.AudioCache.action.LOAD_CACHE";
    /**
     * SAVE_CACHE, SET_ITEM and START are private, so only intents built inside this class use
     * them.
     */
    private static final String ACTION_SAVE_CACHE = "com.pelbenor.siddiqalminshawi.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.pelbenor.siddiqalminshawi.AudioCache.action.SET_ITEM";
    private static final String ACTION_START = "com.pelbenor.siddiqalminshawi.AudioCache.action.START";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.pelbenor.siddiqalminshawi.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FILENAME = "com.pelbenor.siddiqalminshawi.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelbenor.siddiqalminshawi.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.pelbenor.siddiqalminshawi.extra.ONLY_IF_CHANGED";
    /**
     * Prefix for the preference key that marks a cache file as not found, for example "notfound_"
     * plus the file name.
     */
    private static final String FILE_NOT_FOUND = "notfound_";
    private static final String PREFS = "AudioCacheService";
    /**
     * Static and created lazily by registerMap as a ConcurrentHashMap. It is shared by every
     * instance and by other classes calling findMap or registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Raised once per download that requestDownload starts. Lowered by terminal download
     * events and clamped at zero.
     */
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Empty until switchFile picks a file. While it is empty, saveIfChanged and startSaver do
     * nothing.
     */
    private String currentFile = "";
    /**
     * Given to every map this service owns. It turns a deletion result for a key and path into a
     * DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean ok) {
            if (ok) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map in use before any file is chosen. Its entries are merged into the first file
     * switchFile activates. 1024 is the same value getDefaultCacheSize returns.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteListener);
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built on first use by getNotificationBuilder and then shared.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Millisecond timestamps. Both start at 0, so a new service has no unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the save in flight started. Its SAVED result marks only changes made before then as
     * saved.
     */
    private long saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the normal load in flight, or "" when there is none. Set to "" in onCreate and
     * onDestroy.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when there is none. startSaver overwrites it when a save
     * for another name starts, and the saver receiver then ignores results for the earlier name.
     */
    private String savingFile;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A load to run once the current save ends. The saver receiver reads it and clears it.
     */
    private String queuedFile = "";
    /**
     * URIs whose downloads are tracked. null stands for an empty set.
     */
    private Set<String> pendingFiles;
    /**
     * Attached to the current map. Each status change stamps lastChangeTime, so the map counts as
     * unsaved, then re-broadcasts the change and passes it on to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastAudioCacheStatusChange(fromUri, status);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fromUri, status);
            }
        }
    };
    private AudioCacheApi.StatusListener externalListener;

    /**
     * True only when a change is newer than the start of the last confirmed save.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver ignores an empty currentFile, so before any file is chosen nothing is
            // saved.
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Makes filename current. If no map is registered under it, a fresh empty map is registered
     * and a load is started, and the previous map's entries are not carried over, whatever merge
     * says. Otherwise the registered map gets this service's listeners, optionally takes in the
     * current map, and becomes cacheMap.
     */
    private void activateFile(String filename, boolean merge) {
        AudioCacheMap existing = findMap(filename);
        if (existing == null) {
            this.cacheMap = new AudioCacheMap(1024, this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            registerMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            existing.deleteListener = this.deleteListener;
            existing.statusListener = this.statusListener;
            if (merge && this.cacheMap != null && existing != this.cacheMap) {
                existing.mergeFrom(this.cacheMap);
            }
            this.cacheMap = existing;
        }
        this.currentFile = filename;
    }

    /**
     * Refuses an empty name, a null map, or a name already being saved. The map is registered
     * under filename first because AudioCacheSaver is given only the name.
     */
    private void startSaver(String filename, AudioCacheMap aMap) {
        if (filename != null && filename.length() > 0 && aMap != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, aMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFile = filename;
            // Recorded so the SAVED result can move lastSaveTime to this moment.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Static so it can be called from the loader receiver with the service as context. apply
     * writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(FILE_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Creates the set on first use. Adding an existing URI changes nothing.
     */
    private void trackPending(String fromUri) {
        if (this.pendingFiles == null) {
            this.pendingFiles = new ArraySet<>();
        }
        this.pendingFiles.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return this.pendingFiles != null && fromUri != null && this.pendingFiles.contains(fromUri);
    }

    /**
     * Every broadcast helper adds the DEFAULT category, which the receivers' filters in this class
     * also require. They send through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    void broadcastAudioCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastAudioCacheDownloading(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI", fromPath);
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI", fromPath);
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI", fromPath);
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI", fromPath);
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only a message, no FILE extra.
     */
    void broadcastAudioCacheError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the affected key in FILE.
     */
    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastUnknownError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name string in STATUS.
     */
    void broadcastAudioCacheStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.STATUS", status.name());
        intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call counts one started download and posts the foreground notification under the id
     * that progress updates reuse.
     */
    private void showForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder uses the "audio_cache" channel, which onCreate creates on Android O and later.
     * Because the builder is shared, values set by one caller stay on it for the next call.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * A null map removes the name's entry, and an empty or null name is ignored. One map may sit
     * under several names.
     */
    public static void registerMap(String filename, AudioCacheMap aMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (aMap != null) {
                    cacheMaps.put(filename, aMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any map is registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Always saves the current map, whatever filename is given.
     */
    private void saveFile(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Refuses to restart the load already in flight for the same name. The loader is started as a
     * plain service, and its result arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFile = filename;
            startService(intent);
            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Example: currentFile "" and switch to "a": the initial map is merged into a's registered
     * map. currentFile "a" and switch to "b": a's map is registered and saved, then b is activated
     * without merging. Switching to the current name does nothing.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    activateFile(filename, true);
                    return;
                } else {
                    registerMap(this.currentFile, this.cacheMap);
                    saveFile(this.currentFile);
                }
            }
            // Reached when no map is current, or after the old file has been saved. Its entries
            // are not merged into the new file.
            activateFile(filename, false);
        }
    }

    /**
     * Starts a merge load unless the file was marked not found or is the current file.
     * AudioCacheLoaderReceiver does the merge, deletes the merged file and marks it not found.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean(FILE_NOT_FOUND + filename, false);
                }
            }
            if (!markedNotFound && !filename.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true without touching the counter. showForeground runs only
     * where a download is started, so the counter counts started downloads alone. Returns false
     * on an empty URI, a missing map or no connectivity.
     */
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for a URI already in flight starts nothing and leaves
        // activeDownloads unchanged.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item marked downloaded whose file still exists is reported as already cached. If
            // the file is gone, the request falls through and downloads it again.
            if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
                String existingPath = this.cacheMap.getPath(fromUri);
                File existingFile = new File(existingPath);
                if (existingFile.exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }
            // ConnectivityUtil is initialised in onCreate. Without connectivity nothing is queued
            // and false is returned.
            if (ConnectivityUtil.isAvailable()) {
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is not checked. It only makes sure the directory exists
                // before the download writes into it.
                new File(this.cacheMap.getDirectory()).mkdirs();
                String filename = this.cacheMap.createFileName(fromUri);
                // The generated name is stored before getPath is read for TO_PATH.
                this.cacheMap.setFileName(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY",autoplay);
                // This tag is what FileDownloaderReceiver compares with currentFile, and it
                // decides whether the result is forwarded to AudioCacheUpdater.
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelbenor.siddiqalminshawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The counter is raised and the foreground started before FileDownloader runs. The
                // URI is tracked right after, so later events find it pending.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counters and pending set change later,
     * when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.pelbenor.siddiqalminshawi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelbenor.siddiqalminshawi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when the item is not marked downloaded. true means only that the delete was
     * started. The outcome comes as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0 || !this.cacheMap.isDownloaded(fromUri)) {
            return false;
        }
        final String path = this.cacheMap.getPath(fromUri);
        // The callback updates this map even if the service is destroyed and cacheMap nulled first.
        final AudioCacheMap map = this.cacheMap;
        // An empty path still returns true, with nothing changed.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public final void onFinished(boolean ok) {
                        // The current map is updated only after FileDeleter reports success, and
                        // the DELETED broadcast follows.
                        if (ok) {
                            map.setDownloaded(fromUri, false);
                            map.setStatus(fromUri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                        } else {
                            AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleter.execute(new String[]{path});
            } else {
                // If the file is already missing, the item is reset at once and no broadcast is
                // sent.
                this.cacheMap.setDownloaded(fromUri, false);
                this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * True when the map holds any entry for the URI, downloaded or not.
     */
    public final boolean isCached(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * True only when the map marks the URI downloaded.
     */
    public final boolean isInCache(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        // With no map, an empty CacheItem is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * These getters return "" rather than null when no map exists, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * The setters below do nothing once cacheMap is null.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setPinned(String fromUri, boolean pinned) {
        if (this.cacheMap != null) {
            // Sets the map's downloaded flag for the URI.
            this.cacheMap.setDownloaded(fromUri, pinned);
        }
    }

    public final void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * The same value passed to each new AudioCacheMap in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind on later binds.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receivers below and every broadcast helper use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel hidden on the lock screen, with no badge, lights or
            // vibration, for the download progress notification.
            NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or EMPTY map with a fresh one. In both cases the status listener is
        // then attached.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(1024, this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is registered once. loadingFile and savingFile are set to "" alongside, so
        // the first load and save are not refused.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the saver's result for it is no longer
        // received here.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Clearing savingFile above lets this save start even if one for the same name was in
        // flight.
        saveIfChanged();
        if (this.cacheMap != null) {
            // Listeners are detached so the map, which stays in the static registry, no longer
            // calls back into this service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so the system does not restart the service after
        // killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START) ) {
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a file name, the current file is used. With neither, saveFile passes an
            // empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback for loads. loadFile ignores an empty name and the name already
            // loading.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SET_ITEM)){
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Overwrite and autoplay default to false when the extras are absent, and the autoplay
            // intent may be null.
            requestDownload(intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI"),intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.OVERWRITE",false),intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY",false),intent.getParcelableExtra("com.pelbenor.siddiqalminshawi.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra("com.pelbenor.siddiqalminshawi.extra.FROM_URI"));
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }
}
