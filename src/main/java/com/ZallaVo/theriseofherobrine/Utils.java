/*
 * Static helpers behind the install flow: zip extraction with progress updates, recursive copy and
 * delete, stream copying, folder creation, opening links, and sending the mod script to the
 * external launcher. Most file helpers report failures through sendErrorMessage, which shows a
 * toast and dismisses MainActivity.progress, and then return false instead of throwing; unzipFile
 * instead lets its IOException reach the caller.
 */
package com.ZallaVo.theriseofherobrine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    public static void unzipFile(File zipFile, File targetDirectory, ProgressDialog progressDialog) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            int readCount = 0;
            // Canonical paths resolve .. and links, so the check below sees where an entry really
            // lands.
            String targetPath = targetDirectory.getCanonicalPath();
            // The trailing separator stops a sibling from passing: with target /sdcard, an entry
            // resolving to /sdcard2/x fails the prefix /sdcard/.
            String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                String filePath = file.getCanonicalPath();
                // An entry named ../x resolves outside the target and aborts the whole extraction
                // with an IOException.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPrefix))
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                // Directory entries are created themselves; file entries get their parent created,
                // since an archive need not list a directory before its files.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // Overwrites any existing file of the same name.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                        // readCount counts reads of up to 8192 bytes across all entries and is
                        // never reset. Progress moves 1 per 100 reads, so after 250 reads it is 2.
                        progressDialog.setProgress(readCount / 100);
                        readCount++;
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Any app that handles the view action opens the link; if none does, the exception from
     * startActivity is not caught here.
     */
    public static void openURL(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ctx.startActivity(intent);
    }
    public static void showApplicationByPackage(Context ctx, String packageName) {
        openURL(ctx, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static boolean copyRecursive(Context ctx, File from, File to) {
        try {
            if (from.isDirectory()) {
                File[] files = from.listFiles();
                // If listFiles returns null, the loop throws and the catch reports the error and
                // returns false.
                for (File child : files) {
                    // Subfolders are created before recursing so the files copied into them have a
                    // parent to write to.
                    if (child.isDirectory())
                        createFolder(ctx, new File(to.getAbsolutePath() + "/" + child.getName()));

                    // Child calls report their own errors. A failed child, or copyFile below, makes
                    // this call return false too, so the caller keeps the source.
                    if (!copyRecursive(ctx, new File(from.getAbsolutePath() + "/" + child.getName()), new File(to.getAbsolutePath() + "/" + child.getName())))
                        return false;
                }
            } else if (!copyFile(ctx, new FileInputStream(from), to))
                return false;
            return true;
        } catch (Exception e) {
            sendErrorMessage(ctx, e);
            return false;
        }
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; delete results
     * are not checked, so it returns true unless an exception is thrown.
     */
    public static boolean deleteRecursive(Context ctx, File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(ctx, child);

            fileOrDirectory.delete();
            return true;
        } catch (Exception e) {
            sendErrorMessage(ctx, e);
            return false;
        }
    }

    /**
     * Closes the stream it is given; an existing output file is truncated.
     */
    public static boolean copyFile(Context ctx, InputStream inputStream, File output) {
        // Both streams are closed on every path, also when the output can't be opened.
        try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(output)) {
            // Reads until the end of the stream, because available() and a single read may
            // return less than the whole content.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
                fileOutputStream.write(buffer, 0, count);
            return true;
        } catch (Exception e) {
            sendErrorMessage(ctx, e);
            return false;
        }
    }

    /**
     * The FileProvider authority is the package name plus .provider. Any exception from building
     * the URI or starting the activity leads to the store page; the success dialog shows only
     * after startActivity returns.
     */
    public static boolean importMod(Context ctx, File path) {
        try {
            Intent intent = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT");
            intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", path), "text/plain");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            MainActivity.onSuccessfulInstall(ctx);
            return true;
        } catch (Exception ex) {
            Toast.makeText(ctx, "BlockLauncher isn't installed!\n\nTaking you to Google Play...", Toast.LENGTH_LONG).show();
            Utils.showApplicationByPackage(ctx, "net.zhuoweizhang.mcpelauncher");
            return false;
        }
    }

    /**
     * Returns false only if mkdirs throws; a false return from mkdirs still yields true.
     */
    public static boolean createFolder(Context ctx, File path) {
        if (!path.exists()) {
            try {
                path.mkdirs();
            } catch (Exception e) {
                sendErrorMessage(ctx, e);
                return false;
            }
        }
        return true;
    }

    /**
     * One try covers both steps, so a null progress dialog or a toast failure is only printed,
     * never thrown back into the error path.
     */
    public static void sendErrorMessage(Context ctx, Exception e) {
        try {
            Toast.makeText(ctx, "Installation failed!\nMessage: " + e.getMessage(), Toast.LENGTH_LONG).show();
            MainActivity.progress.dismiss();
        } catch (Exception e2) { e2.printStackTrace(); }
    }
}
