/*
 * Runs the installer screen: it loads a banner ad and a rewarded ad, then on a tap copies a
 * bundled zip asset to the storage root and unzips it there through UnzipFileAsync. onUnzip then
 * moves the extracted world into the game's worlds folder and passes the script to an external
 * launcher app. The static progress dialog is shared state: install creates it before the copy,
 * and onUnzip and Utils.sendErrorMessage dismiss it, so it must be set before either of them runs.
 * From Android 11 without all-files access, a dialog with manual steps replaces the automated
 * path; below Android 11, the legacy write permission must be granted before install goes on.
 */
package com.ZallaVo.theriseofherobrine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Fixed location at the storage root where the asset is copied before unzipping; onUnzip
     * deletes it only after a successful extract.
     */
    private static final File zipPath = new File(Environment.getExternalStorageDirectory().getPath() + "/TROH.zip");

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Null while no rewarded ad is ready: before the first load finishes, after a failed load, and
     * after a shown ad is dismissed until the reload completes.
     */
    private RewardedAd mRewardedAd;
    private Button installButton;
    private String rewardedAdId;

    /**
     * Static so the static onUnzip and Utils.sendErrorMessage can reach it; it holds the dialog
     * from the most recent install call.
     */
    public static ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rewardedAdId = "ca-app-pub-0000000000000000/0000000000";

        // Asked up front so the prompt appears before the first tap; the result is ignored here
        // and checked again in install.
        requestFilePermissions();

        MobileAds.initialize(this, initializationStatus -> {});
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        installButton = findViewById(R.id.btn_install);
        // The button stays disabled until loadRewardedAd reports either a loaded or a failed ad.
        installButton.setEnabled(false);
        installButton.setText("Loading...");
        loadRewardedAd();
        // With an ad ready, install runs only from the reward callback, so closing the ad before
        // earning the reward installs nothing; with no ad, including during a reload after
        // dismissal, it installs at once.
        installButton.setOnClickListener(view -> {
            if (mRewardedAd != null) {
                mRewardedAd.show(this, rewardItem -> install());
            } else {
                install();
            }
        });

        Button moreBtn = findViewById(R.id.btn_more);
        moreBtn.setOnClickListener(view -> Utils.openURL(this, "https://play.google.com/store/apps/dev?id=1234567890123456789"));

        Button youtubeBtn = findViewById(R.id.btn_youtube);
        youtubeBtn.setOnClickListener(view -> Utils.openURL(this, "https://youtube.com/exampledeveloper"));
    }

    /**
     * Called from both load outcomes, so a failed ad load still lets the user install.
     */
    private void updateInstallButton() {
        installButton.setEnabled(true);
        installButton.setText("Install!");
    }

    /**
     * Returns true only when the write permission is already granted, and always false on Android
     * 11 and up, where install doesn't call it. The request is asynchronous, so the method returns
     * false at once and the user must tap again after allowing access.
     */
    private boolean requestFilePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return false;

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            Toast.makeText(this, "Please press \"Install\" again after allowing file access!", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void install() {
        // Without all-files access, the Manual Install button opens the download page and then
        // shows written steps, whose Done! button reports success through onSuccessfulInstall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle("Install Failed");
                b.setMessage("Due to recent security updates on Android 11, we currently cannot support automated installation on your device.\n\nSorry! :(");
                b.setPositiveButton("Manual Install", (dialogInterface, i) -> {
                    Utils.openURL(this, "https://www.mediafire.com/file/0000000000000/TROH.zip/file");
                    AlertDialog.Builder b2 = new AlertDialog.Builder(this);
                    b2.setTitle("Install Instructions");
                    b2.setMessage("1) First extract the ZIP which you have downloaded called TROH.zip. Please unzip the file using a third-party app as the one in the \"Files\" app misses some files out when extracting.\n\n2) After extracting, there will be a folder called \"The Rise of Herobrine\". Move this to the folder just before the \"Download\" one (the root directory - \"/sdcard/\". This folder also has \"games\", where your Minecraft worlds are stored). You can do this by holding the folder, pressing the three dots at the top-right of the screen and then pressing \"Move to...\". Then press the three lines at the top-left of the screen and select the option with your device's name (there will be a phone/tablet symbol next to it). This is the folder you want. Press move.\n\n3) Now, go into the \"The Rise of Herobrine\" folder and look for another folder called \"Herobrine's_Rise_By_ExampleAuthor\". Using the same method as before, move this to \"/games/com.mojang/minecraftWorlds\". This will add the world to your Minecraft installation.\n\n4) Finally, go into BlockLauncher and import the ModPE script. It is in the \"The Rise Of Herobrine\" folder which you moved earlier, and the file is called \"TheRiseOfHerobrine.js\".\n\n5) Enable the mod, and you should be good to go!");
                    b2.setPositiveButton("Done!", (dialog, which) -> onSuccessfulInstall(this));
                    b2.show();
                });
                b.setNeutralButton("Cancel", null);
                b.show();
                return;
            }
        } else {
            if (!requestFilePermissions())
                return;
        }

        Toast.makeText(this, "Installing...", Toast.LENGTH_SHORT).show();

        // Created before any step that can fail, because copyFile and the unzip callback dismiss
        // this shared dialog.
        progress = new ProgressDialog(this);
        try {
            progress.setTitle("Installing...");
            progress.setMessage("Please wait!");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.show();
            InputStream inputStream = getAssets().open("TROH.zip");
            // On failure copyFile has already shown the error through sendErrorMessage, which also
            // dismissed the progress dialog.
            if (!Utils.copyFile(this, inputStream, zipPath))
                return;
            // Unzips into the storage root off the main thread; the result comes back through
            // onUnzip.
            new UnzipFileAsync(this, zipPath, Environment.getExternalStorageDirectory(), progress).execute();
        } catch (Exception e) {
            Utils.sendErrorMessage(this, e);
        }
    }

    // Moves the extracted world into Minecraft's worlds folder, then hands the script to BlockLauncher.
    public static void onUnzip(Context ctx, Boolean result) {
        if (result) {
            try {
                // A failed extract skips this, so the zip stays until the next attempt's copy
                // overwrites it.
                zipPath.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String storagePath = Environment.getExternalStorageDirectory().getPath();
            if (!Utils.createFolder(ctx, new File(storagePath + "/games/com.mojang/minecraftWorlds/")))
                return;

            File from = new File(storagePath + "/The Rise Of Herobrine/Herobrine's_Rise_By_ExampleAuthor/");
            File to = new File(storagePath + "/games/com.mojang/minecraftWorlds/Herobrine's_Rise_By_ExampleAuthor/");

            // An existing world of the same name is deleted first so the copy replaces it instead
            // of merging old and new files.
            if (to.exists())
                Utils.deleteRecursive(ctx, to);
            if (!Utils.createFolder(ctx, to))
                return;
            // copyRecursive reports its own errors; on failure the extracted source is kept and
            // the method stops here.
            if (!Utils.copyRecursive(ctx, from, to))
                return;

            // Only the world folder leaves the extracted tree; the script beside it stays and is
            // imported below.
            Utils.deleteRecursive(ctx, from);

            progress.dismiss();

            File mod = new File(storagePath + "/The Rise Of Herobrine/TheRiseOfHerobrine.js");
            // On success importMod shows the success dialog itself.
            Utils.importMod(ctx, mod);
        } else {
            Toast.makeText(ctx, "Installation failed! Please try again.", Toast.LENGTH_LONG).show();
            progress.dismiss();
        }
    }

    /**
     * Shared by the automated path, through Utils.importMod, and the manual-install dialog; ctx
     * must be able to host a dialog.
     */
    public static void onSuccessfulInstall(Context ctx) {
        Toast.makeText(ctx, "Installed!", Toast.LENGTH_LONG).show();
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(ctx.getResources().getString(R.string.install_success));
        b.setMessage(ctx.getResources().getString(R.string.install_success_message));
        b.setPositiveButton("Got it!", null);
        b.show();
    }

    /**
     * Each dismissal clears the ad and loads a fresh one for a later tap; a failed load is not
     * retried.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, rewardedAdId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("ADS", loadAdError.getMessage());
                mRewardedAd = null;

                updateInstallButton();
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;

                updateInstallButton();

                Log.d("ADS", "Ad was loaded.");

                mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("ADS", "Ad was shown.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.d("ADS", "Ad failed to show.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("ADS", "Ad was dismissed.");
                        mRewardedAd = null;
                        loadRewardedAd();
                    }
                });

            }
        });
    }
}
