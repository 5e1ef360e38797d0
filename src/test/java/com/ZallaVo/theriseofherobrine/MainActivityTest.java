/*
 * Drives MainActivity under Robolectric to check its link buttons, the rewarded ad that gates
 * installing, and the install that unpacks a world into external storage and hands a script to
 * BlockLauncher. setUp gives each test an empty storage root and runs AsyncTask work inline, so
 * after a tap idle() drains the main looper and every effect (files, toasts, dialogs, started
 * intents) can be asserted at once. launch sets the all-files-access app op before building the
 * activity, and tearDown restores SDK_INT, which one test lowers. Private state is read by
 * reflection, so renaming mRewardedAd or the static progress field breaks these tests.
 */
package com.ZallaVo.theriseofherobrine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // MainActivity.zipPath is resolved once per class load, so storage stays in one place.
    private static final File STORAGE = new File("target/storage").getAbsoluteFile();
    /**
     * World folder, relative to STORAGE, where the install is expected to land; several tests
     * check files under it.
     */
    private static final String WORLD = "games/com.mojang/minecraftWorlds/Herobrine's_Rise_By_ExampleAuthor";
    /**
     * Read at class load, before any test overrides it, so tearDown can put back the real level.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        // Deleting the whole tree keeps files from an earlier test (a stale world, TROH.zip, the
        // extraction folder) out of the next, and mkdirs then leaves an empty root, which lets
        // tests compare STORAGE.list() with zero.
        Utils.deleteRecursive(RuntimeEnvironment.getApplication(), STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // Environment.isExternalStorageManager() reads the first external dir.
        ShadowEnvironment.addExternalDir("external");
        // With AsyncTask work running on the calling thread, an install finishes within
        // performClick and idle; otherwise it could still be pending when the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field, so a value set by one test would persist into later tests in
        // the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private static void idle() {
        // Runs all queued main-looper tasks, including the posted ad-load answers and anything the
        // activity posts after a tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void goOffline() {
        // With no active network, RewardedAd.load answers with a network error, so mRewardedAd
        // stays null.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static MainActivity launch(boolean storageManager) {
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ALLOWED or MODE_ERRORED decides what the all-files-access check reports; it is set
        // before the activity exists so every check sees the chosen mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), storageManager ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Tests that call this assume the ad-load answer has already run by the time it returns,
        // as the assertNotNull right after launch in the install test shows.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Button button(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void tapInstall(MainActivity activity) {
        button(activity, R.id.btn_install).performClick();
        idle();
    }

    private static void assertOpened(MainActivity activity, String url) {
        // getNextStartedActivity consumes the intent it returns, so each call checks a different,
        // later start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void assertSuccessShown() {
        assertEquals("Installed!", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Installation complete", dialog.getTitle());
        // Only the start is fixed, since the message continues past this sentence.
        assertTrue(dialog.getMessage().toString().startsWith("The world and its script are in place."));
    }

    @Test
    public void launchEnablesInstallOnceTheAdLoadAnswers() {
        // Online runs first because goOffline is not undone inside the test; reversing the order
        // would test offline twice.
        for (boolean online : new boolean[]{true, false}) {
            if (!online)
                goOffline();
            // Pausing holds back the posted ad answer, so the Loading state can be seen between
            // create and idle.
            shadowOf(Looper.getMainLooper()).pause();
            // create() alone runs just onCreate, unlike the full lifecycle launch() drives.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            Button install = button(activity, R.id.btn_install);
            assertFalse(install.isEnabled());
            assertEquals("Loading...", install.getText().toString());
            idle();
            assertTrue(install.isEnabled());
            assertEquals("Install!", install.getText().toString());
            // The button enables either way; only whether an ad is kept depends on the network.
            assertEquals(online, ReflectionHelpers.getField(activity, "mRewardedAd") != null);
        }
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        MainActivity activity = launch(true);
        button(activity, R.id.btn_more).performClick();
        assertOpened(activity, "https://play.google.com/store/apps/dev?id=1234567890123456789");
    }

    @Test
    public void youTubeOpensTheChannel() {
        MainActivity activity = launch(true);
        button(activity, R.id.btn_youtube).performClick();
        assertOpened(activity, "https://youtube.com/exampledeveloper");
    }

    @Test
    public void installThroughTheRewardedAdPlacesTheWorldAndHandsOnTheScript() throws Exception {
        // A leftover file in the world folder shows the folder is replaced rather than merged
        // into.
        File stale = new File(STORAGE, WORLD + "/stale.txt");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        MainActivity activity = launch(true);
        assertNotNull(ReflectionHelpers.getField(activity, "mRewardedAd"));
        tapInstall(activity);

        assertEquals("Herobrine's Rise\n", new String(Files.readAllBytes(new File(STORAGE, WORLD + "/levelname.txt").toPath())));
        assertTrue(new File(STORAGE, WORLD + "/db/CURRENT").isFile());
        assertFalse(stale.exists());
        // The copied archive and the extraction folder are expected to be gone after a successful
        // install.
        assertFalse(new File(STORAGE, "TROH.zip").exists());
        assertFalse(new File(STORAGE, "The Rise Of Herobrine/Herobrine's_Rise_By_ExampleAuthor").exists());
        assertFalse(MainActivity.progress.isShowing());

        // The script reaches BlockLauncher as a content URI with a read grant, not as a file path.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT", intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertTrue(intent.getData().getPath().endsWith("/The Rise Of Herobrine/TheRiseOfHerobrine.js"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("text/plain", intent.getType());
        assertSuccessShown();
        // The dismissed ad loads again.
        assertNotNull(ReflectionHelpers.getField(activity, "mRewardedAd"));
    }

    @Test
    public void installWithoutAnAdInstallsDirectly() {
        goOffline();
        MainActivity activity = launch(true);
        // With no ad, tapping install goes straight to the install without showing anything.
        assertNull(ReflectionHelpers.getField(activity, "mRewardedAd"));
        tapInstall(activity);
        assertTrue(new File(STORAGE, WORLD + "/levelname.txt").isFile());
        assertSuccessShown();
    }

    @Test
    public void withoutAllFilesAccessOffersTheManualInstall() {
        // Without all-files access at the default SDK level, installing fails and offers a manual
        // route.
        MainActivity activity = launch(false);
        tapInstall(activity);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install Failed", shadowOf(failed).getTitle());
        // The neutral button only closes the dialog and leaves storage untouched.
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(failed.isShowing());

        tapInstall(activity);
        // The positive button opens the download page and then shows the instructions dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertOpened(activity, "https://www.mediafire.com/file/0000000000000/TROH.zip/file");
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install Instructions", shadowOf(instructions).getTitle());
        instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertSuccessShown();
        // The manual route writes nothing to storage.
        assertEquals(0, STORAGE.list().length);
    }

    @Test
    public void belowAndroid11InstallNeedsTheStoragePermission() {
        // Q is Android 10, below 11, so install takes the runtime-permission path instead of
        // all-files access.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        MainActivity activity = launch(false);
        tapInstall(activity);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals("Please press \"Install\" again after allowing file access!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, STORAGE.list().length);

        // Granting only write access is enough for the second tap to install.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapInstall(activity);
        assertTrue(new File(STORAGE, WORLD + "/levelname.txt").isFile());
    }

    @Test
    public void missingBlockLauncherOpensItsStorePage() {
        MainActivity activity = launch(true);
        String store = "https://play.google.com/store/apps/details?id=net.zhuoweizhang.mcpelauncher";
        // Only the store page is made resolvable, so once checkActivities(true) makes unresolvable
        // starts throw, the BlockLauncher import fails and the store fallback runs.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        tapInstall(activity);
        assertEquals("BlockLauncher isn't installed!\n\nTaking you to Google Play...", ShadowToast.getTextOfLatestToast());
        assertOpened(activity, store);
    }

    @Test
    public void failuresShowTheirMessagesAndDismissTheProgress() throws Exception {
        MainActivity activity = launch(true);
        // A folder where the archive is to be copied makes the copy fail.
        new File(STORAGE, "TROH.zip").mkdirs();
        tapInstall(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Installation failed!\nMessage: "));
        assertFalse(MainActivity.progress.isShowing());

        // An entry named with ../ would land beside the target folder if written as named.
        File evil = new File(STORAGE, "evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write(1);
        }
        // The dialog is shown first so the test can see the task dismiss it when the unzip fails.
        MainActivity.progress.show();
        new UnzipFileAsync(activity, evil, new File(STORAGE, "target"), MainActivity.progress).execute();
        idle();
        assertEquals("Installation failed! Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.progress.isShowing());
        // The escaping entry must not be written outside the target folder.
        assertFalse(new File(STORAGE, "outside.txt").exists());
    }
}
