/*
 * Scans shared storage for cleanup candidates: per-app cache folders, OBB folders of uninstalled
 * packages, downloads, large files, APKs and WhatsApp sent media. Most searches come in two forms,
 * one over java.io.File and one over DocumentFile. Recursive searches begin a fresh run when
 * passed null, which resets the shared extensions list and, for timed searches, the static counter
 * and start time that their recursive calls then share. Files reached through the collectors are
 * fed to addExtension, so extensions reflects whatever ran last. Package sizes are gathered
 * asynchronously through reflective PackageManager calls whose callbacks append to a lock-guarded
 * list.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.common.ScanHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StorageScanner {
    /**
     * Counts large files found in the current large-file run. It is reset only when findLargeFiles
     * or findLargeDocFiles is called with null, and isLimitReached reads it.
     */
    private static int largeFileCount;
    /**
     * Wall-clock milliseconds at which the current large-file run began; isLimitReached compares
     * it with the current time.
     */
    private static long scanStartTime;
    /**
     * Start time of the current WhatsApp sent-media run. Only the null-argument calls of the two
     * WhatsApp searches set it.
     */
    private static long whatsAppStartTime;

    /**
     * Singleton through which the static methods reach the private instance helpers.
     */
    public static final StorageScanner INSTANCE = new StorageScanner();
    public static HashMap<String, String> fileNames = new HashMap<>();
    /**
     * APK icons keyed by file name rather than path, filled by cacheApkIcon. A second APK with an
     * identical name in another folder reuses the first one's entry.
     */
    private static HashMap<String, Drawable> apkIcons = new HashMap<>();
    /**
     * Distinct extensions seen by the most recent search. Many searches replace it with a fresh
     * list when they start, and addExtension appends to it without synchronization.
     */
    public static ArrayList<String> extensions = new ArrayList<>();
    public static ScanHelper helper = new ScanHelper();

    /**
     * Guards reads and replacements of packageStats, which the size callbacks touch from other
     * threads.
     */
    private static final Object lock = new Object();
    private static ArrayList<PackageStats> packageStats = new ArrayList<>();
    /**
     * Number of installed applications at the last measurePackages call, which equals the number
     * of size queries that run attempted.
     */
    public static int packageCount;

    private StorageScanner() {
    }

    /**
     * Swaps in the given list under the lock. The field then holds that same object, so later
     * changes by the caller show through getPackageStats.
     */
    public static final void setPackageStats(ArrayList<PackageStats> ps) {
        Intrinsics.checkNotNullParameter(ps, "ps");
        synchronized (lock) {
            packageStats = ps;
        }
    }

    /**
     * Divides by 1024 until the value is under 1024, stopping at GB, and formats it with two
     * decimals in the default locale, so the decimal separator follows the device. Bytes are never
     * shown: 512 gives "0.50 KB", 1536 gives "1.50 KB" and 5,242,880 gives "5.00 MB". Anything of
     * 1024 GB or more stays in GB, for example "2048.00 GB".
     */
    public static final String formatSize(long size) {
        String string;
        String suffix = " KB";
        double value = size;
        double scaled = value / 1024.0;
        if (scaled < 1024.0) {
            string = String.format(Locale.getDefault(), "%.2f", scaled);
            Intrinsics.checkNotNullExpressionValue(string, "format(locale, format, *args)");
        } else {
            scaled /= 1024.0;
            if (scaled < 1024.0) {
                string = String.format(Locale.getDefault(), "%.2f", scaled);
                Intrinsics.checkNotNullExpressionValue(string, "format(locale, format, *args)");
                suffix = " MB";
            } else {
                string = String.format(Locale.getDefault(), "%.2f", scaled / 1024.0);
                Intrinsics.checkNotNullExpressionValue(string, "format(locale, format, *args)");
                suffix = " GB";
            }
        }
        return string + suffix;
    }

    // The large file scan stops after 10 hits or 15 seconds.
    private final boolean isLimitReached() {
        // The check runs before each directory entry, so a run adds at most 10 files. Once the
        // tenth is added, the next check stops every level of the recursion.
        if (largeFileCount >= 10) {
            return true;
        }
        // Integer division truncates, so the run stops only after 16 full seconds. For example,
        // 15,999 ms gives 15 and the run continues, while 16,000 ms gives 16 and it stops.
        return (System.currentTimeMillis() - scanStartTime) / 1000 > 15;
    }

    /**
     * Uses the same truncated-seconds rule as isLimitReached, measured from whatsAppStartTime, and
     * has no count limit.
     */
    private final boolean isWhatsAppTimedOut() {
        return (System.currentTimeMillis() - whatsAppStartTime) / 1000 > 15;
    }

    /**
     * Returns the number of bytes deleted from per-app cache folders on shared storage. Before
     * Android M it also asks the system to free storage through a hidden call, and the space that
     * call frees is not counted. From Android Q on it walks DocumentFile wrappers, and on earlier
     * releases plain files. Both paths feed addExtension without resetting extensions first.
     */
    public static final long clearAppCaches(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Hidden API, reached through reflection on older releases.
            try {
                // Requesting Long.MAX_VALUE bytes asks the system to free as much as it can. The
                // observer ignores the outcome, and any reflection failure is printed and skipped.
                context.getPackageManager().getClass().getMethod("freeStorageAndNotify", new Class[]{Long.TYPE, IPackageDataObserver.class}).invoke(context.getPackageManager(), new Object[]{Long.MAX_VALUE, new IPackageDataObserver.Stub() {
                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        Intrinsics.checkNotNullParameter(packageName, "packageName");
                    }
                }});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        long total = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (DocumentFile file : findAndroidCacheDocs()) {
                // The length is read before delete because a deleted file reports 0. Each file is
                // counted even if its delete fails, since the return value of delete is ignored.
                total += file.length();
                file.delete();
            }
        } else {
            for (File file2 : getAndroidDataCacheFiles()) {
                total += file2.length();
                file2.delete();
            }
        }
        return total;
    }

    // Returns {total bytes, file count} and deletes everything it visits.
    private final long[] measureAndDelete(File file) {
        long[] result = new long[2];
        if (file != null) {
            // Directories contribute only through their children. A directory that cannot be
            // listed contributes zero, but its deletion is still attempted.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int index = 0; index < files.length; index++) {
                        File f = files[index];
                        long[] res = INSTANCE.measureAndDelete(f);
                        result[0] = result[0] + res[0];
                        result[1] = result[1] + res[1];
                    }
                }
            } else {
                result[0] = result[0] + file.length();
                // Only regular files are counted, so a folder holding two files reports a count of
                // 2, not 3.
                result[1] = result[1] + 1;
            }
            // Runs after the children have been removed, so a directory is already empty when its
            // own delete is attempted; File.delete fails on a directory that still has contents.
            file.delete();
        }
        return result;
    }

    /**
     * Returns {bytes, files} deleted from DCIM/.thumbnails, matched by exact, case-sensitive name.
     * Each child is handed to measureAndDelete, so everything inside .thumbnails is removed while
     * the folder itself is kept.
     */
    public static final long[] measureThumbnails() {
        long[] result = new long[2];
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        if (files != null) {
            for (File file : files) {
                if (Intrinsics.areEqual(file.getName(), ".thumbnails")) {
                    File[] files2 = file.listFiles();
                    if (files2 != null) {
                        for (File f : files2) {
                            long[] res = INSTANCE.measureAndDelete(f);
                            result[0] = result[0] + res[0];
                            result[1] = result[1] + res[1];
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Streams the file in 8 KB chunks into an MD5 digest and returns 32 lowercase hex characters.
     * Returns null if opening or reading throws.
     */
    public static final String computeMd5(String path) {
        String string = null;
        try (InputStream fis = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            while (true) {
                int len = fis.read(buffer);
                // read returns -1 at end of stream. Zero would only come from an empty buffer,
                // which cannot happen with 8192 bytes.
                if (len <= 0) {
                    break;
                }
                md.update(buffer, 0, len);
            }
            // Signum 1 makes the digest a non-negative number, but toString drops leading zeros. A
            // digest whose first byte is 0x0A therefore yields only 31 digits.
            String bigInteger = new BigInteger(1, md.digest()).toString(16);
            while (true) {
                string = bigInteger;
                Intrinsics.checkNotNull(string);
                if (string.length() >= 32) {
                    break;
                }
                // Prepends zeros one at a time until there are 32 digits; a 30-digit string takes
                // two passes.
                bigInteger = String.format("0%s", string);
                Intrinsics.checkNotNullExpressionValue(bigInteger, "format(format, *args)");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Flattens a tree into its files, depth first; directories themselves are never added. Each
     * file's extension is recorded, and a file whose name is null makes the checkNotNull throw.
     */
    private final ArrayList<DocumentFile> collectDocFiles(DocumentFile dir) {
        ArrayList<DocumentFile> list = new ArrayList<>();
        if (dir.isDirectory()) {
            DocumentFile[] files = dir.listFiles();
            Intrinsics.checkNotNullExpressionValue(files, "dir.listFiles()");
            for (DocumentFile file : files) {
                Intrinsics.checkNotNullExpressionValue(file, "file");
                list.addAll(collectDocFiles(file));
            }
        } else {
            list.add(dir);
            String name = dir.getName();
            Intrinsics.checkNotNull(name);
            Intrinsics.checkNotNullExpressionValue(name, "dir.name!!");
            addExtension(name);
        }
        return list;
    }

    /**
     * Works like collectDocFiles over java.io.File. A directory that cannot be listed contributes
     * nothing instead of failing.
     */
    private final ArrayList<File> collectFiles(File file) {
        ArrayList<File> list = new ArrayList<>();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    Intrinsics.checkNotNullExpressionValue(f, "file");
                    list.addAll(collectFiles(f));
                }
            }
        } else {
            list.add(file);
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "dir.name");
            addExtension(name);
        }
        return list;
    }

    /**
     * Passing null starts a new run from the storage root and resets the counter, timer and
     * extensions. Recursive calls pass a subfolder, so they share that run's state. Calling with a
     * non-null folder directly continues with whatever counter and start time an earlier run left
     * behind.
     */
    public static final ArrayList<DocumentFile> findLargeDocFiles(DocumentFile dir) {
        ArrayList<DocumentFile> list = new ArrayList<>();
        DocumentFile dir2 = dir;
        if (dir2 == null) {
            largeFileCount = 0;
            scanStartTime = System.currentTimeMillis();
            extensions = new ArrayList<>();
            File externalStorage = Environment.getExternalStorageDirectory();
            dir2 = externalStorage != null ? DocumentFile.fromFile(externalStorage) : null;
        }
        if (dir2 != null) {
            DocumentFile[] documentFile = dir2.listFiles();
            Intrinsics.checkNotNullExpressionValue(documentFile, "documentFile.listFiles()");
            for (DocumentFile file : documentFile) {
                if (INSTANCE.isLimitReached()) {
                    break;
                }
                if (file.isDirectory()) {
                    list.addAll(findLargeDocFiles(file));
                } else if (file.length() > 50000000) {
                    list.add(file);
                    largeFileCount++;
                    // A DocumentFile name can be null. Such a file is still listed, but its
                    // extension is recorded only when a name exists.
                    if (file.getName() != null) {
                        String name = file.getName();
                        Intrinsics.checkNotNull(name);
                        Intrinsics.checkNotNullExpressionValue(name, "file.name!!");
                        INSTANCE.addExtension(name);
                    }
                }
            }
        }
        return list;
    }

    /**
     * File version of findLargeDocFiles with the same null-start, limit and threshold rules.
     * Directories that cannot be listed are skipped.
     */
    public static final ArrayList<File> findLargeFiles(File dir) {
        ArrayList<File> list = new ArrayList<>();
        File dir2 = dir;
        if (dir2 == null) {
            largeFileCount = 0;
            scanStartTime = System.currentTimeMillis();
            extensions = new ArrayList<>();
            dir2 = Environment.getExternalStorageDirectory();
        }
        if (dir2 != null) {
            File[] files = dir2.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (INSTANCE.isLimitReached()) {
                        break;
                    }
                    if (file.isDirectory()) {
                        list.addAll(findLargeFiles(file));
                    } else if (file.length() > 50000000) {
                        list.add(file);
                        largeFileCount++;
                        String name = file.getName();
                        Intrinsics.checkNotNullExpressionValue(name, "file.name");
                        INSTANCE.addExtension(name);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Walks from the root to the first entry whose name contains "Android", then to its first
     * child containing "data", then into each package folder's "cache" subfolder. It flattens the
     * files of every cache folder it finds. The name tests are case-sensitive, and "cache" must
     * match exactly.
     */
    public static final ArrayList<DocumentFile> findAndroidCacheDocs() {
        ArrayList<DocumentFile> list = new ArrayList<>();
        DocumentFile dir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
        Intrinsics.checkNotNullExpressionValue(dir, "fromFile(Environment.getExternalStorageDirectory())");
        DocumentFile[] rootFiles = dir.listFiles();
        Intrinsics.checkNotNullExpressionValue(rootFiles, "dir.listFiles()");
        int length = rootFiles.length;
        int index = 0;
        while (index < length) {
            DocumentFile df = rootFiles[index];
            index++;
            if (StringsKt.contains(df.getName(), "Android", false)) {
                Intrinsics.checkNotNullExpressionValue(df, "df");
                dir = df;
                break;
            }
        }
        if (StringsKt.contains(dir.getName(), "Android", false)) {
            DocumentFile[] androidFiles = dir.listFiles();
            Intrinsics.checkNotNullExpressionValue(androidFiles, "dir.listFiles()");
            int length2 = androidFiles.length;
            int index2 = 0;
            while (index2 < length2) {
                DocumentFile df2 = androidFiles[index2];
                index2++;
                if (StringsKt.contains(df2.getName(), "data", false)) {
                    Intrinsics.checkNotNullExpressionValue(df2, "df");
                    dir = df2;
                    break;
                }
            }
        }
        DocumentFile[] packageFolders = dir.listFiles();
        Intrinsics.checkNotNullExpressionValue(packageFolders, "dir.listFiles()");
        int length3 = packageFolders.length;
        int index3 = 0;
        while (index3 < length3) {
            DocumentFile fileApplicationName = packageFolders[index3];
            index3++;
            // Only a direct child named cache is collected; other files and folders inside a
            // package folder are left out.
            if (fileApplicationName.isDirectory()) {
                DocumentFile[] packageFiles = fileApplicationName.listFiles();
                Intrinsics.checkNotNullExpressionValue(packageFiles, "filePackagename.listFiles()");
                int length4 = packageFiles.length;
                int index4 = 0;
                while (index4 < length4) {
                    DocumentFile file = packageFiles[index4];
                    index4++;
                    if (file.isDirectory() && StringsKt.equals(file.getName(), "cache", false)) {
                        Intrinsics.checkNotNullExpressionValue(file, "file");
                        list.addAll(INSTANCE.collectDocFiles(file));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds <root>/Android/data/<package>/cache paths directly and flattens each one that exists.
     * clearAppCaches uses this before Android Q.
     */
    public static final ArrayList<File> getAndroidDataCacheFiles() {
        ArrayList<File> list = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                int index = 0;
                int length = files.length;
                while (index < length) {
                    File file = files[index];
                    index++;
                    if (file.isDirectory()) {
                        File cache = new File(file.getAbsolutePath() + "/cache");
                        if (cache.exists()) {
                            list.addAll(INSTANCE.collectFiles(cache));
                        }
                    }
                }
            }
        }
        return list;
    }

    // Collects OBB folders whose package is no longer installed.
    public static final ArrayList<DocumentFile> findOrphanObbDocs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Clears extensions so that only OBB content found here is recorded.
        extensions = new ArrayList<>();
        ArrayList<DocumentFile> list = new ArrayList<>();
        DocumentFile dir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
        Intrinsics.checkNotNullExpressionValue(dir, "fromFile(Environment.getExternalStorageDirectory())");
        DocumentFile[] rootFiles = dir.listFiles();
        Intrinsics.checkNotNullExpressionValue(rootFiles, "dir.listFiles()");
        int length = rootFiles.length;
        int index = 0;
        DocumentFile dirOrphanObb = null;
        while (index < length) {
            DocumentFile df = rootFiles[index];
            index++;
            // Uses the same root-to-"Android" lookup as findAndroidCacheDocs, but the "Obb" match
            // below ignores case, so a folder named obb is found.
            if (StringsKt.contains(df.getName(), "Android", false)) {
                Intrinsics.checkNotNullExpressionValue(df, "df");
                dir = df;
                break;
            }
        }
        if (StringsKt.contains(dir.getName(), "Android", false)) {
            DocumentFile[] androidFiles = dir.listFiles();
            Intrinsics.checkNotNullExpressionValue(androidFiles, "dir.listFiles()");
            int length2 = androidFiles.length;
            int index2 = 0;
            while (index2 < length2) {
                DocumentFile df2 = androidFiles[index2];
                index2++;
                if (StringsKt.contains(df2.getName(), "Obb", true)) {
                    Intrinsics.checkNotNullExpressionValue(df2, "df");
                    dir = df2;
                    break;
                }
            }
        }
        if (StringsKt.contains(dir.getName(), "Obb", true)) {
            dirOrphanObb = dir;
        }
        // dirOrphanObb is set only when the final dir matches "obb" in any case, so a failed lookup
        // above collects nothing.
        if (dirOrphanObb != null && dirOrphanObb.exists()) {
            DocumentFile[] obbFolders = dirOrphanObb.listFiles();
            Intrinsics.checkNotNullExpressionValue(obbFolders, "dirObb.listFiles()");
            // Installed applications are read once, then searched linearly for each OBB folder, so
            // the cost grows with folders times apps.
            List<ApplicationInfo> listApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            Intrinsics.checkNotNullExpressionValue(listApps, "context.packageManager.g…ageManager.GET_META_DATA)");
            int length3 = obbFolders.length;
            int index3 = 0;
            while (index3 < length3) {
                DocumentFile fileApplicationName = obbFolders[index3];
                index3++;
                if (fileApplicationName.isDirectory()) {
                    boolean found = false;
                    Iterator<ApplicationInfo> it = listApps.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (StringsKt.equals(fileApplicationName.getName(), it.next().packageName, true)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Intrinsics.checkNotNullExpressionValue(fileApplicationName, "file");
                        // Every file under an orphaned folder is collected, but not the folder
                        // itself.
                        list.addAll(INSTANCE.collectDocFiles(fileApplicationName));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Resolves <root>/Android/obb/ as a plain path. A folder is collected only when no installed
     * package name matches its name.
     */
    public static final ArrayList<File> findOrphanObbFiles(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        extensions = new ArrayList<>();
        ArrayList<File> list = new ArrayList<>();
        File dir = Environment.getExternalStorageDirectory();
        File dataDir = new File(dir.getAbsolutePath() + "/Android/obb/");
        // If the obb path is missing or cannot be listed, the result is empty.
        if (dataDir.exists()) {
            File[] files = dataDir.listFiles();
            if (files != null) {
                List<ApplicationInfo> listApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                Intrinsics.checkNotNullExpressionValue(listApps, "context.packageManager.g…ageManager.GET_META_DATA)");
                int length = files.length;
                int index = 0;
                while (index < length) {
                    File file = files[index];
                    index++;
                    if (file.isDirectory()) {
                        boolean found = false;
                        Iterator<ApplicationInfo> it = listApps.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            } else if (StringsKt.equals(file.getName(), it.next().packageName, true)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Intrinsics.checkNotNullExpressionValue(file, "file");
                            list.addAll(INSTANCE.collectFiles(file));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Resets extensions and returns every file under the public Downloads folder, at any depth.
     */
    public static final ArrayList<DocumentFile> getDownloadDocs() {
        extensions = new ArrayList<>();
        DocumentFile df = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        Intrinsics.checkNotNullExpressionValue(df, "fromFile(dirDownloads)");
        return INSTANCE.collectDocFiles(df);
    }

    /**
     * File version. collectFiles flattens the public Downloads directory and yields an empty list
     * if it cannot be listed.
     */
    public static final ArrayList<File> getDownloadFiles() {
        extensions = new ArrayList<>();
        File dirDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Intrinsics.checkNotNullExpressionValue(dirDownloads, "dirDownloads");
        return INSTANCE.collectFiles(dirDownloads);
    }

    /**
     * Parses the APK archive. The sourceDir and publicSourceDir of the parsed info are pointed at
     * the archive so that loadIcon reads the icon from that file. Returns null when the archive
     * cannot be parsed or any step throws.
     */
    private static final Drawable loadApkIcon(PackageManager packageManager, String filePath) {
        try {
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = filePath;
                appInfo.publicSourceDir = filePath;
                return appInfo.loadIcon(packageManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live shared list, not a copy, so it grows as callbacks arrive.
     */
    public static final ArrayList<PackageStats> getPackageStats() {
        ArrayList<PackageStats> list;
        synchronized (lock) {
            list = packageStats;
        }
        return list;
    }

    /**
     * Starts one asynchronous size query per installed application through the hidden
     * getPackageSizeInfo, reached by reflection. The method returns before any results arrive, and
     * each completed callback appends one PackageStats. A failed reflective call is logged, and
     * that package gets no entry, so the list can stay shorter than packageCount.
     */
    public static final void measurePackages(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A new empty list replaces the previous one before any query starts.
        setPackageStats(new ArrayList<>());
        packageCount = 0;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        Intrinsics.checkNotNullExpressionValue(packages, "pm.getInstalledApplicati…ageManager.GET_META_DATA)");
        // Set before the queries run, so the number of collected stats can be compared with it
        // while results come in.
        packageCount = packages.size();
        Iterator it = packages.iterator();
        while (it.hasNext()) {
            String packageName = ((ApplicationInfo) it.next()).packageName;
            try {
                pm.getClass().getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class}).invoke(pm, new Object[]{packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        Intrinsics.checkNotNullParameter(pStats, "pStats");
                        // Get, append and set happen under one hold of the lock, so concurrent
                        // callbacks cannot interleave. The set stores the same list object again.
                        // Java monitors are reentrant, so the nested synchronized blocks in
                        // getPackageStats and setPackageStats do not block.
                        synchronized (lock) {
                            ArrayList<PackageStats> list = StorageScanner.INSTANCE.getPackageStats();
                            list.add(pStats);
                            StorageScanner.INSTANCE.setPackageStats(list);
                        }
                    }
                }});
            } catch (Exception ex) {
                Log.d("getStatsAppsInstalled", ex.toString());
            }
        }
    }

    /**
     * A null argument starts a run: it resets the timer and extensions, then looks for
     * root/WhatsApp (exact case) and its Media subfolder (any case). Inside Media it descends
     * through directories. A directory whose name contains "Sent" has its direct entries
     * collected, including subdirectories, while other directories are searched recursively under
     * the same timer.
     */
    public static final ArrayList<DocumentFile> findWhatsAppSentDocs(DocumentFile dir) {
        ArrayList<DocumentFile> list = new ArrayList<>();
        DocumentFile documentFileWhatsapp = dir;
        if (documentFileWhatsapp == null) {
            whatsAppStartTime = System.currentTimeMillis();
            extensions = new ArrayList<>();
            documentFileWhatsapp = null;
            File root = Environment.getExternalStorageDirectory();
            if (root != null) {
                DocumentFile[] documentFileWhatsapps = DocumentFile.fromFile(root).listFiles();
                Intrinsics.checkNotNullExpressionValue(documentFileWhatsapps, "documentFile.listFiles()");
                int length = documentFileWhatsapps.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    }
                    DocumentFile file = documentFileWhatsapps[index];
                    index++;
                    if (StringsKt.equals(file.getName(), "WhatsApp", false)) {
                        DocumentFile[] whatsAppFiles = file.listFiles();
                        Intrinsics.checkNotNullExpressionValue(whatsAppFiles, "file.listFiles()");
                        int length2 = whatsAppFiles.length;
                        int index2 = 0;
                        while (true) {
                            if (index2 >= length2) {
                                break;
                            }
                            DocumentFile mediaWhatappFile = whatsAppFiles[index2];
                            index2++;
                            if (mediaWhatappFile.isDirectory() && StringsKt.equals(mediaWhatappFile.getName(), "Media", true)) {
                                documentFileWhatsapp = mediaWhatappFile;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // When no Media folder was found, the result is empty.
        if (documentFileWhatsapp != null) {
            DocumentFile[] mediaFiles = documentFileWhatsapp.listFiles();
            Intrinsics.checkNotNullExpressionValue(mediaFiles, "documentFileWhatsapp.listFiles()");
            int length3 = mediaFiles.length;
            int index3 = 0;
            while (index3 < length3) {
                DocumentFile file2 = mediaFiles[index3];
                index3++;
                // A timeout returns the partial list at once. A parent call keeps its loop going,
                // but its own timeout check stops it before the next entry.
                if (INSTANCE.isWhatsAppTimedOut()) {
                    return list;
                }
                if (file2.isDirectory()) {
                    // The test is a case-sensitive substring match, so any folder name containing
                    // "Sent" qualifies.
                    if (StringsKt.contains(file2.getName(), "Sent", false)) {
                        DocumentFile[] sentFiles = file2.listFiles();
                        Intrinsics.checkNotNullExpressionValue(sentFiles, "file.listFiles()");
                        int length4 = sentFiles.length;
                        int index4 = 0;
                        while (index4 < length4) {
                            DocumentFile file3 = sentFiles[index4];
                            index4++;
                            if (INSTANCE.isWhatsAppTimedOut()) {
                                break;
                            }
                            // Names starting with a dot are hidden files and are skipped.
                            Boolean hidden;
                            String sentName;
                            if (file3 != null && (sentName = file3.getName()) != null) {
                                hidden = StringsKt.startsWith(sentName, ".", false);
                            } else {
                                hidden = null;
                            }
                            // A null entry or a null name leaves hidden null, and checkNotNull
                            // then throws.
                            Intrinsics.checkNotNull(hidden);
                            if (!hidden.booleanValue()) {
                                list.add(file3);
                                String name = file3.getName();
                                Intrinsics.checkNotNull(name);
                                INSTANCE.addExtension(name);
                            }
                        }
                    } else {
                        list.addAll(findWhatsAppSentDocs(file2));
                    }
                }
            }
        }
        return list;
    }

    /**
     * File version of findWhatsAppSentDocs. Here the Sent test is an exact name match, and folders
     * that cannot be listed are skipped.
     */
    public static final ArrayList<File> findWhatsAppSentFiles(File dir) {
        ArrayList<File> list = new ArrayList<>();
        File dir2 = dir;
        if (dir2 == null) {
            whatsAppStartTime = System.currentTimeMillis();
            extensions = new ArrayList<>();
            File root = Environment.getExternalStorageDirectory();
            dir2 = null;
            if (!(root == null)) {
                File[] fileWhatsapp = root.listFiles();
                if (!(fileWhatsapp == null)) {
                    int length = fileWhatsapp.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            break;
                        }
                        File file = fileWhatsapp[index];
                        index++;
                        if (StringsKt.equals(file.getName(), "WhatsApp", false)) {
                            File[] fileFolderWhatappFiles = file.listFiles();
                            if (!(fileFolderWhatappFiles == null)) {
                                int length2 = fileFolderWhatappFiles.length;
                                int index2 = 0;
                                while (true) {
                                    if (index2 >= length2) {
                                        break;
                                    }
                                    File mediaFileWhatsapp = fileFolderWhatappFiles[index2];
                                    index2++;
                                    if (mediaFileWhatsapp.isDirectory() && StringsKt.equals(mediaFileWhatsapp.getName(), "Media", true)) {
                                        dir2 = mediaFileWhatsapp;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (dir2 != null) {
            File[] fileMedia = dir2.listFiles();
            if (fileMedia != null) {
                int length3 = fileMedia.length;
                int index3 = 0;
                while (index3 < length3) {
                    File file2 = fileMedia[index3];
                    index3++;
                    if (INSTANCE.isWhatsAppTimedOut()) {
                        break;
                    } else if (file2.isDirectory()) {
                        // Exact and case-sensitive, unlike the substring test in
                        // findWhatsAppSentDocs.
                        if (file2.getName().equals("Sent")) {
                            File[] fileSentFolder = file2.listFiles();
                            if (!(fileSentFolder == null)) {
                                int length4 = fileSentFolder.length;
                                int index5 = 0;
                                while (index5 < length4) {
                                    File f = fileSentFolder[index5];
                                    index5++;
                                    if (INSTANCE.isWhatsAppTimedOut()) {
                                        break;
                                    }
                                    String name = f.getName();
                                    Intrinsics.checkNotNullExpressionValue(name, "f.name");
                                    // Entries whose names start with a dot are skipped. Others,
                                    // subdirectories included, are added as they are without
                                    // descending into them.
                                    if (!StringsKt.startsWith(name, ".", false)) {
                                        list.add(f);
                                        INSTANCE.addExtension(name);
                                    }
                                }
                            }
                        } else {
                            list.addAll(findWhatsAppSentFiles(file2));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Caches at most one icon per file name and ignores names that do not end in ".apk"
     * (case-sensitive). A failed load stores nothing, so a later call for the same name tries
     * again.
     */
    public static final void cacheApkIcon(String filePath, String fileName, PackageManager packageManager) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        if (StringsKt.endsWith(fileName, ".apk", false) && !apkIcons.containsKey(fileName)) {
            Drawable icon = loadApkIcon(packageManager, filePath);
            if (icon != null) {
                apkIcons.put(fileName, icon);
            }
        }
    }

    // Records the text after the last dot when it is shorter than 5 characters.
    public static final void addExtension(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        // lastIndexOf gives -1 when there is no dot, so the whole name becomes the extension:
        // "abc" is recorded as "abc", while "notes" has 5 characters and is skipped. "photo.jpeg"
        // records "jpeg", "archive.tar.gz" records "gz", and "name." records the empty string.
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        Intrinsics.checkNotNullExpressionValue(ext, "this as java.lang.String).substring(startIndex)");
        // The duplicate check is case-sensitive, so "JPG" and "jpg" are both kept. Each check
        // scans the whole list.
        if (ext.length() < 5 && !extensions.contains(ext)) {
            extensions.add(ext);
        }
    }

    /**
     * Replaces the shared list that addExtension appends to.
     */
    public static final void setExtensions(ArrayList<String> arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "<set-?>");
        extensions = arrayList;
    }

    /**
     * Hashes like computeMd5 but reads through the ContentResolver using the document's URI.
     * Returns null when the resolver or the stream is null or any read fails.
     */
    public static final String md5OfDocument(DocumentFile docFile, Context context) {
        Intrinsics.checkNotNullParameter(docFile, "docFile");
        Intrinsics.checkNotNullParameter(context, "context");
        String md5 = null;
        ContentResolver contentResolver = context.getContentResolver();
        try (InputStream fis = contentResolver == null ? null : contentResolver.openInputStream(docFile.getUri())) {
            if (fis != null) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                while (true) {
                    int len = fis.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    md.update(buffer, 0, len);
                }
                String bigInteger = new BigInteger(1, md.digest()).toString(16);
                while (true) {
                    md5 = bigInteger;
                    Intrinsics.checkNotNull(md5);
                    if (md5.length() >= 32) {
                        break;
                    }
                    bigInteger = String.format("0%s", md5);
                    Intrinsics.checkNotNullExpressionValue(bigInteger, "format(format, *args)");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return md5;
    }

    /**
     * Uses the system display density and truncates toward zero. For example, 3 dp at density
     * 2.625 gives 7.875, returned as 7.
     */
    public static final int dpToPx(int dp) {
        Resources system = Resources.getSystem();
        return (int) (((float) dp) * system.getDisplayMetrics().density);
    }

    /**
     * Recursively collects files whose names end with ".apk" (case-sensitive), starting from the
     * storage root when passed null, which also resets extensions. Unlike findApkFiles, it does
     * not cache icons.
     */
    public static final ArrayList<DocumentFile> findApkDocs(DocumentFile dir) {
        ArrayList<DocumentFile> list = new ArrayList<>();
        DocumentFile dir2 = dir;
        if (dir2 == null) {
            extensions = new ArrayList<>();
            dir2 = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
        }
        if (dir2.isDirectory()) {
            DocumentFile[] files = dir2.listFiles();
            Intrinsics.checkNotNullExpressionValue(files, "dir.listFiles()");
            int length = files.length;
            int index = 0;
            while (index < length) {
                DocumentFile file = files[index];
                index++;
                list.addAll(findApkDocs(file));
            }
        } else if (dir2.getName() != null) {
            String name = dir2.getName();
            Intrinsics.checkNotNull(name);
            Intrinsics.checkNotNullExpressionValue(name, "dir.name!!");
            if (StringsKt.endsWith(name, ".apk", false)) {
                list.add(dir2);
                String name2 = dir2.getName();
                Intrinsics.checkNotNull(name2);
                Intrinsics.checkNotNullExpressionValue(name2, "dir.name!!");
                addExtension(name2);
            }
        }
        return list;
    }

    /**
     * File version of findApkDocs. The extension, the text after the last dot, must equal "apk"
     * exactly, so "Game.APK" is skipped. Each match also has its icon cached by name before it is
     * added.
     */
    public static final ArrayList<File> findApkFiles(File dir, PackageManager packageManager) {
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        ArrayList<File> list = new ArrayList<>();
        File dir2 = dir;
        if (dir2 == null) {
            extensions = new ArrayList<>();
            dir2 = Environment.getExternalStorageDirectory();
        }
        if (dir2 != null) {
            if (dir2.isDirectory()) {
                File[] files = dir2.listFiles();
                if (files != null) {
                    int index = 0;
                    int length = files.length;
                    while (index < length) {
                        File file = files[index];
                        index++;
                        list.addAll(findApkFiles(file, packageManager));
                    }
                }
            } else if (Intrinsics.areEqual(FilesKt.getExtension(dir2), "apk")) {
                String absolutePath = dir2.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "dir.absolutePath");
                String name = dir2.getName();
                Intrinsics.checkNotNullExpressionValue(name, "dir.name");
                cacheApkIcon(absolutePath, name, packageManager);
                list.add(dir2);
                String name2 = dir2.getName();
                Intrinsics.checkNotNullExpressionValue(name2, "dir.name");
                addExtension(name2);
            }
        }
        return list;
    }

    /**
     * Returns the live list. A later search that resets extensions replaces the field, so a
     * reference held from before stops updating.
     */
    public static final ArrayList<String> getExtensions() {
        return extensions;
    }

    /**
     * Returns the live icon map that cacheApkIcon fills.
     */
    public final HashMap<String, Drawable> getApkIcons() {
        return apkIcons;
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public final HashMap<String, String> getFileNames() {
        return fileNames;
    }
}
