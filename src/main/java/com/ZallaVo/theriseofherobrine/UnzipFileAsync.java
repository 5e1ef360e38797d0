/*
 * Runs Utils.unzipFile on a background thread and hands the outcome to MainActivity.onUnzip; any
 * exception during extraction becomes false, which onUnzip reports as a failed install.
 */
package com.ZallaVo.theriseofherobrine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

class UnzipFileAsync extends AsyncTask<Boolean, Boolean, Boolean> {
    public File zipFile, targetDirectory;
    public ProgressDialog progressDialog;
    private Context ctx;

    public UnzipFileAsync(Context ctx, File zipFile, File targetDirectory, ProgressDialog progressDialog) {
        this.ctx = ctx;
        this.zipFile = zipFile;
        this.targetDirectory = targetDirectory;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        try {
            Utils.unzipFile(zipFile, targetDirectory, progressDialog);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // onPostExecute runs on the main thread, so onUnzip can show toasts and dialogs.
        MainActivity.onUnzip(ctx, result);
    }
}
