/*
 * Edits and deletes the logged-in user's own mix through the buttons on its list row, then checks
 * the dialog, the server copy and the list. tapRowButton finds the row by title, checks that the
 * button is visible and clicks it. pickNewCover answers the cover picker with a freshly written
 * PNG. The edit tests reach the "editDialog" fragment through the tab's child fragment manager, so
 * the row click must run first. One test stops the server before saving to check that the error is
 * reported and no temporary cover is left behind.
 */
package com.calnolia.android.mixes;

import static com.calnolia.android.mixes.MixActionsTest.mixList;
import static com.calnolia.android.mixes.MixActionsTest.profileTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.entities.Mix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditMixTest extends StandInTest {

    /** Taps a button of the row of alice's "Warehouse Warmup" in the tab, once it is loaded. */
    private static void tapRowButton(CalnoLiaMixesFragment tab, int button) throws Exception {
        ListView list = mixList(tab.getView());
        // The adapter fills in asynchronously, so the row search waits for at least one mix to be
        // present.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Mix) list.getAdapter().getItem(i)).getTitle().equals("Warehouse Warmup")) {
                // The row is built through the adapter instead of taken from the list's children,
                // so the mix is found even if its row is not laid out on screen.
                View row = list.getAdapter().getView(i, null, list);
                // Edit and delete buttons are expected only on the user's own mixes, so a hidden
                // button fails here before any click.
                assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
                row.findViewById(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no loaded mix has this title, for example when it sits on a page that
        // has not loaded.
        throw new AssertionError("no row");
    }

    @Test
    public void editOwnMixFromItsRowInPopularRecent() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_popular).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment holder = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Child fragment 2 of the popular section is expected to be the recent tab, which the next
        // line checks through its "mixType" argument.
        CalnoLiaMixesFragment recent = (CalnoLiaMixesFragment) holder.getChildFragmentManager().getFragments().get(2);
        assertEquals(MixType.RECENT, recent.getArguments().getSerializable("mixType"));
        // Her mix is on the second page.
        ListView list = mixList(recent.getView());
        waitUntil(() -> list.getCount() == 10);
        // Selecting row 9, the last of the first 10, makes the list fetch its next page. The total
        // then becomes 14.
        list.setSelection(9);
        waitUntil(() -> list.getCount() == 14);
        tapRowButton(recent, R.id.btnEditMix);
        View edit = recent.getChildFragmentManager().findFragmentByTag("editDialog").getView();
        EditText title = (EditText) edit.findViewById(R.id.txtEditTitle);
        assertEquals("Warehouse Warmup", title.getText().toString());
        assertEquals("house techno", text(edit, R.id.txtEditTags));

        // A mix must keep a title.
        title.setText(" ");
        edit.findViewById(R.id.btnSaveEdit).performClick();
        assertEquals("Mix must have a title", title.getError().toString());

        pickNewCover(main, edit);
        // Cancelling a second pick keeps the first.
        edit.findViewById(R.id.mixEditCover).performClick();
        // A cancelled result comes back with no data. The first picked cover must stay in the
        // ImageView, and its bitmap must not be recycled.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.mixEditCover)).getDrawable())
                .getBitmap().isRecycled());

        title.setText("Warehouse Warmup (Live)");
        ((EditText) edit.findViewById(R.id.txtEditDescription)).setText("Recorded live");
        ((EditText) edit.findViewById(R.id.txtEditTags)).setText("house live");
        ((Switch) edit.findViewById(R.id.privateSwitch)).setChecked(true);
        edit.findViewById(R.id.btnSaveEdit).performClick();
        waitUntil(() -> shows(main, "Mix updated!"));

        String mix = serverGet("mixes/102?auth_token=seed-token-alice");
        assertTrue(mix, mix.contains("\"title\":\"Warehouse Warmup (Live)\""));
        assertTrue(mix, mix.contains("\"description\":\"Recorded live\""));
        // The tags arrive as a JSON array encoded inside a string, so the quotes around each tag
        // are escaped in the reply.
        assertTrue(mix, mix.contains("[\\\"house\\\",\\\"live\\\"]"));
        assertTrue(mix, mix.contains("\"isPublic\":false"));
        // A new cover was picked, so the saved mix now points at a file under the server's uploads
        // path.
        assertTrue(mix, mix.contains("/files/uploads/"));
        // The row is looked up by mix id, so this checks that the list item itself was updated
        // with the new title and tags, not just the server copy.
        Mix row = (Mix) list.getAdapter().getItem(((MixListAdapter) list.getAdapter()).getIndexById("102"));
        assertEquals("Warehouse Warmup (Live)", row.getTitle());
        assertEquals("house live", row.getTags());
    }

    @Test
    public void aFailedEditIsReportedAndLeavesNoTemporaryCover() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        CalnoLiaMixesFragment uploads = profileTab(main, MixType.UPLOADS);
        tapRowButton(uploads, R.id.btnEditMix);
        View edit = uploads.getChildFragmentManager().findFragmentByTag("editDialog").getView();
        pickNewCover(main, edit);
        // The upload finds no server.
        server.stop();
        edit.findViewById(R.id.btnSaveEdit).performClick();
        waitUntil(() -> shows(main, main.getString(R.string.general_server_error)));
        // Any file starting with "temp_" in the external cache would be a cover copy left over
        // from the failed save; none may remain.
        assertEquals(0, app.getExternalCacheDir().list((dir, name) -> name.startsWith("temp_")).length);
    }

    @Test
    public void deleteOwnMixFromItsRow() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        CalnoLiaMixesFragment uploads = profileTab(main, MixType.UPLOADS);
        tapRowButton(uploads, R.id.btnDeleteMix);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.delete_mix), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getIndexById returns -1 once the mix is gone, so the row is removed from the adapter
        // without reloading the list.
        assertEquals(-1, ((MixListAdapter) mixList(uploads.getView()).getAdapter()).getIndexById("102"));
        waitUntil(() -> serverGet("mixes/102?auth_token=seed-token-alice").contains("Mix not found"));
    }

    /** Taps the dialog's cover and answers the chooser with a new cover from the gallery. */
    private static void pickNewCover(MainLoggedInActivity main, View edit) throws Exception {
        // A 500 by 500 PNG is written to a temporary file so that the picked cover has real image
        // content to decode.
        File png = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cover tap must come first: it starts the picker activity that getNextStartedActivity
        // returns and receiveResult answers.
        edit.findViewById(R.id.mixEditCover).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
    }
}
