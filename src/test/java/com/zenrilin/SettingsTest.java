/*
 * Drives the settings screen, the folder explorer and the file picker through their views, on top
 * of the connected Ctr that CarTestSupport sets up. Screens opened from the drawer or for a result
 * are built by Robolectric from the intent the opener started, and results are handed back with
 * receiveResult, so each step of a start-and-return path is visible to the test. Settings rows are
 * addressed by position: 0 image folder, 1 video folder, 2 address, 3 control port, 4 video port,
 * 5 display mode, as the first test's check of their shown values confirms.
 */
package com.zenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrilin.activity.Explorer;
import com.zenrilin.activity.TabActivity;
import com.zenrilin.config.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class SettingsTest extends CarTestSupport {

    /**
     * The external storage root, where each test makes the files and folders that the explorer and
     * picker list.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    private <T extends Activity> T open(int item, Class<T> screen) {
        select(ctr, item);
        // The screen is built from the intent Ctr started, so it opens with whatever that intent
        // carries.
        return Robolectric.buildActivity(screen, shadowOf(ctr).getNextStartedActivity()).setup().get();
    }

    private static TextView value(TabActivity settings, int row) {
        RecyclerView rows = settings.findViewById(R.id.recyclerView);
        // getChildAt counts laid-out rows, so row n is the n-th child shown, which matches the
        // adapter position while the list is unscrolled.
        return rows.getChildAt(row).findViewById(R.id.value);
    }

    /** Types text into the value dialog of a row and confirms it. */
    private static AlertDialog enter(TabActivity settings, int row, String text) {
        value(settings, row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom frame holds the input field as its first child.
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // Running the main looper lets work posted by the click finish before the caller looks at
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        // Callers check isShowing on the returned dialog: it stays open when the value is rejected
        // and closes when it is accepted.
        return dialog;
    }

    private static ListView list(Activity activity) {
        // The list is the first child of the fragment container, in both the explorer and the
        // picker.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.fragment)).getChildAt(0);
    }

    private static List<Object> names(Activity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i));
        }
        return names;
    }

    private static void tap(Activity activity, String name) {
        int position = names(activity).indexOf(name);
        if (position < 0) {
            fail(name + " is not listed");
        }
        // The item is clicked by position with no view; a missing name fails first rather than
        // clicking position -1.
        list(activity).performItemClick(null, position, position);
    }

    private static String path(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_path)).getText().toString();
    }

    @Test
    public void addressAndPortRulesSaveAndReconnect() throws Exception {
        TabActivity settings = open(R.id.set_dialog_test, TabActivity.class);
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < 6; row++) {
            shown.add(value(settings, row).getText().toString());
        }
        assertEquals(Arrays.asList(Global.configInfo.getImagePath(), Global.configInfo.getVideoPath(), "127.0.0.1",
                car.getControlPort() + "", car.getVideoPort() + "", "1"), shown);

        // Rejected: an octet above 255, only three parts, and a leading zero.
        for (String illegal : new String[]{"300.1.1.1", "1.2.3", "10.0.0.01"}) {
            assertTrue(illegal, enter(settings, 2, illegal).isShowing());
            assertEquals("IP Address is illegal", ShadowToast.getTextOfLatestToast());
        }
        // Rejected: zero, one past 65535, and a leading zero.
        for (String illegal : new String[]{"0", "65536", "080"}) {
            assertTrue(illegal, enter(settings, 3, illegal).isShowing());
            assertEquals("Control Port is illegal", ShadowToast.getTextOfLatestToast());
        }
        // Rejected values leave the shown address unchanged.
        assertEquals("127.0.0.1", value(settings, 2).getText().toString());

        assertFalse(enter(settings, 2, "127.0.0.2").isShowing());
        assertEquals("127.0.0.2", value(settings, 2).getText().toString());
        // The accepted address is also written to the config_data preferences.
        assertEquals("127.0.0.2", settings.getSharedPreferences("config_data", Context.MODE_PRIVATE).getString("", null));
        // Going back to the car's address reconnects, which shows as the car receiving the speed
        // order again.
        enter(settings, 2, "127.0.0.1");
        assertEquals("SZ_K0T150", nextOrder(car));
        // High ports are accepted; the last one restores the car's port, which Global.CONTROL_PORT
        // must then hold.
        for (String port : new String[]{"60000", "65100", car.getControlPort() + ""}) {
            assertFalse(port, enter(settings, 3, port).isShowing());
            assertEquals(port, value(settings, 3).getText().toString());
        }
        assertEquals(car.getControlPort(), Global.CONTROL_PORT);
    }

    @Test
    public void displayModeToggles() {
        TabActivity settings = open(R.id.set_dialog_test, TabActivity.class);
        // Each click flips the mode between 1 and 2, and Global.VIDEOMODE follows the shown value.
        value(settings, 5).performClick();
        assertEquals("2", value(settings, 5).getText().toString());
        assertEquals(2, Global.VIDEOMODE);
        value(settings, 5).performClick();
        assertEquals("1", value(settings, 5).getText().toString());
    }

    @Test
    public void aFolderPickedInTheExplorerBecomesTheVideoFolder() {
        assertTrue(new File(storage, "clips").mkdirs());
        TabActivity settings = open(R.id.set_dialog_test, TabActivity.class);
        // A click on the video folder row starts the explorer for a result.
        value(settings, 1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        Explorer explorer = Robolectric.buildActivity(Explorer.class, request.intent).setup().get();
        tap(explorer, "clips/");
        // button_1 finishes the explorer with result code 1 and the picked folder in the result
        // intent.
        explorer.findViewById(R.id.button_1).performClick();
        assertTrue(explorer.isFinishing());
        Intent result = shadowOf(explorer).getResultIntent();
        assertEquals(1, shadowOf(explorer).getResultCode());
        // The result is delivered by hand, because the two activities are built separately.
        shadowOf(settings).receiveResult(request.intent, 1, result);
        // The picked path is absolute and ends in a slash, for example the storage root followed
        // by /clips/.
        String picked = new File(storage, "clips").getAbsolutePath() + "/";
        assertEquals(picked, value(settings, 1).getText().toString());
        assertEquals(picked, Global.configInfo.getVideoPath());

        // A long click on the image folder row starts the explorer at that folder, which is passed
        // in the path extra.
        value(settings, 0).performLongClick();
        Intent atImages = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Global.configInfo.getImagePath(), atImages.getStringExtra("path"));
        explorer = Robolectric.buildActivity(Explorer.class, atImages).setup().get();
        assertEquals(new File(Global.configInfo.getImagePath()).getAbsolutePath(), path(explorer));
        // At the folder it opened in, a single back press finishes the explorer.
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void explorerBrowsesAndOpensViewers() throws Exception {
        File folder = new File(storage, "a");
        assertTrue(new File(folder, "b").mkdirs());
        for (String name : new String[]{"pic.jpg", "clip.avi", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        Explorer explorer = open(R.id.explore, Explorer.class);
        assertEquals(storage.getAbsolutePath(), path(explorer));
        tap(explorer, "a/");
        assertEquals(folder.getAbsolutePath(), path(explorer));
        // Folders come first with a trailing slash, then files in name order.
        assertEquals(Arrays.asList("b/", "clip.avi", "notes.txt", "pic.jpg"), names(explorer));

        tap(explorer, "pic.jpg");
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // Files are shared through a content URI built from their path under external storage.
        assertEquals("content://urctronics.fileprovider/external/a/pic.jpg", view.getData().toString());
        tap(explorer, "clip.avi");
        assertEquals("video/*", shadowOf(explorer).getNextStartedActivity().getType());
        tap(explorer, "notes.txt");
        // A file that is neither an image nor a video opens nothing.
        assertNull(shadowOf(explorer).getNextStartedActivity());

        tap(explorer, "b/");
        // button_2 goes up one folder, from b back to a.
        explorer.findViewById(R.id.button_2).performClick();
        assertEquals(folder.getAbsolutePath(), path(explorer));
        explorer.onBackPressed();
        // Back first goes up to the storage root the explorer opened at, and only a second press
        // finishes it.
        assertEquals(storage.getAbsolutePath(), path(explorer));
        assertFalse(explorer.isFinishing());
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void filePickerShowsAndOpensTheChosenFile() throws Exception {
        File notes = new File(storage, "notes.txt");
        assertTrue(notes.createNewFile());
        // The picker is built with no intent and opens at the storage root, which its text view
        // shows.
        com.velraria.DialogActivity picker = Robolectric.buildActivity(com.velraria.DialogActivity.class).setup().get();
        assertEquals(storage.getAbsolutePath(), ((TextView) picker.findViewById(R.id.text)).getText().toString());
        tap(picker, "notes.txt");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Tapping a file shows its absolute path in a dialog and starts a text/plain viewer whose
        // data path is that same file.
        assertEquals(notes.getAbsolutePath(), message.getText().toString());
        Intent view = shadowOf(picker).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals(notes.getAbsolutePath(), view.getData().getPath());
    }
}
