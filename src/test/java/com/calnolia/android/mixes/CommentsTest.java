/*
 * Exercises timed comments in the mix player and the comments list adapter against the local API
 * server. openSundayDiscoBrunch opens a mix with three seeded comments and waits until their
 * markers are on the waveform. The tests then read what the player shows through markers (counts
 * marker views) and caption (captures the text the waveform draws). They act through addComment
 * and through marker taps, then check the server's copy with serverGet. Two further tests cover a
 * Mix surviving a Parcel round trip and a recycled adapter row clearing a stale avatar.
 */
package com.calnolia.android.mixes;

import static com.calnolia.android.mixes.MixActionsTest.mixList;
import static com.calnolia.android.mixes.MixActionsTest.profileTab;
import static com.calnolia.android.mixes.MixActionsTest.tapMix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.StandInTest;
import com.calnolia.android.customviews.CommentImage;
import com.calnolia.android.customviews.WaveHolder;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.entities.Mix;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends StandInTest {

    /** Opens alice's own mix with three comments (12 s bob, 95 s carla, 180 s alice) in the player. */
    private MixPlayer openSundayDiscoBrunch() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        tapMix(mixList(profileTab(main, MixType.UPLOADS).getView()), "Sunday Disco Brunch");
        final MixPlayer player = openPlayer(main);
        // Waiting for all three markers means every test starts with the seeded comments already
        // placed; asserting at once could see zero markers while the comments are still loading.
        waitUntil(() -> markers(player) == 3);
        return player;
    }

    /**
     * Counts only the waveHolder's direct children that are CommentImage, so any other views
     * inside the holder do not affect the total.
     */
    private static int markers(MixPlayer player) {
        ViewGroup waveHolder = (ViewGroup) player.findViewById(R.id.waveHolder);
        int n = 0;
        for (int i = 0; i < waveHolder.getChildCount(); i++) {
            n += waveHolder.getChildAt(i) instanceof CommentImage ? 1 : 0;
        }
        return n;
    }

    /** The text the waveform draws at its cursor. */
    private static String caption(MixPlayer player) {
        View wave = player.findViewById(R.id.imgWaveformLoaded);
        final List<String> drawn = new ArrayList<>();
        // The drawn text is captured by a Canvas subclass that records each drawText call instead
        // of painting. Each side is clamped to at least 1 because Bitmap.createBitmap rejects a
        // zero width or height, which an unlaid-out view reports.
        wave.draw(new Canvas(Bitmap.createBitmap(Math.max(1, wave.getWidth()),
                Math.max(1, wave.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // Only the first captured string counts as the caption; an empty string means the waveform
        // drew no text on this pass.
        return drawn.isEmpty() ? "" : drawn.get(0);
    }

    /** Types the text in the Add Comment dialog and sends it; returns the field's hint. */
    private static String addComment(MixPlayer player, String text) {
        shadowOf(player).clickMenuItem(R.id.menu_np_addcomment);
        // Idling the main looper lets the menu action show its dialog before getLatestAlertDialog
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be the EditText itself, so the text is typed
        // straight into it.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second idle runs the work the positive button posts. The hint is read after that,
        // but it was set when the dialog was built, so it reflects the time at which the dialog
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        return field.getHint().toString();
    }

    @Test
    public void markersCaptionAllCommentsAndAddingOne() throws Exception {
        final MixPlayer player = openSundayDiscoBrunch();

        // As the mix plays, bob's comment shows at its time, 0:12.
        for (int i = 0; i < 150 && !caption(player).equals("This intro!"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("This intro!", caption(player));
        assertEquals("00:12/04:00", text(player, R.id.lblTimer));

        player.findViewById(R.id.btnShowComments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Show Comments dialog lists every comment, 3 here, and its first entry is the 12 s
        // one whose text was just captioned.
        ListAdapter all = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(3, all.getCount());
        assertEquals("This intro!", ((Comment) all.getItem(0)).content);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A comment at the current time, 0:12.
        assertEquals("Comment at 00:12", addComment(player, "Best one this year"));
        // Four markers appear only once the new comment is back from the server. The count label
        // and the list dialog must agree with that total.
        waitUntil(() -> markers(player) == 4);
        assertEquals("4", text(player, R.id.lblMixComments));
        player.findViewById(R.id.btnShowComments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The server keeps the text, and it keeps mixTime as the string "12", the whole seconds at
        // which the comment was added.
        assertTrue(serverGet("mixes/101/comments").contains(
                "\"content\":\"Best one this year\",\"dateCreated\""));
        assertTrue(serverGet("mixes/101/comments").contains("\"mixTime\":\"12\""));

        // The server refuses an empty comment.
        addComment(player, "");
        // The empty text still goes through the dialog; only the server's error message shows, and
        // no fifth marker is added.
        waitUntil(() -> shows(player, "A comment can't be empty"));
        assertEquals(4, markers(player));
    }

    @Test
    public void openDeleteOwnAndFlagOthersComment() throws Exception {
        final MixPlayer player = openSundayDiscoBrunch();

        // The marker tagged "1003" is the logged-in user's own comment, so its dialog offers
        // Delete and hides Flag.
        player.findViewById(R.id.waveHolder).findViewWithTag("1003").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = player.getSupportFragmentManager().findFragmentByTag("singlecommentdialog").getView();
        assertEquals("Thanks all, track ID in the description soon",
                text(dialog, R.id.lblCommentPopText));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnFlagComment).getVisibility());
        dialog.findViewById(R.id.btnDeleteComment).performClick();
        // The marker and the count label drop to 2 straight after the click, before the server has
        // answered, which the wait further down covers.
        assertEquals(2, markers(player));
        assertEquals("2", text(player, R.id.lblMixComments));
        // The waveHolder keys its comment map by mix time in seconds, so removing the 180 s
        // comment must remove key 180.
        assertFalse(((WaveHolder) player.findViewById(R.id.waveHolder)).getCommentsMap().containsKey(180L));
        waitUntil(() -> !serverGet("mixes/101/comments").contains("Thanks all"));

        // The same comment by another user is flagged twice. The first flag is accepted and the
        // second gets the server's repeat message, and neither dialog offers Delete.
        for (String expected : new String[] {"Comment Flagged", "You already flagged this comment"}) {
            player.findViewById(R.id.waveHolder).findViewWithTag("1001").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = player.getSupportFragmentManager().findFragmentByTag("singlecommentdialog").getView();
            assertEquals(View.GONE, dialog.findViewById(R.id.btnDeleteComment).getVisibility());
            dialog.findViewById(R.id.btnFlagComment).performClick();
            waitUntil(() -> shows(player, expected));
        }
        // Flagging the other comment must not restore the one deleted before.
        assertFalse(serverGet("mixes/101/comments").contains("Thanks all"));
    }

    @Test
    public void aMixComesBackFromAParcelWithItsComments() {
        Mix mix = new Mix();
        Comment comment = new Comment();
        comment.content = "Great set";
        List<Comment> comments = new ArrayList<>();
        comments.add(comment);
        mix.setCommentsList(comments);
        Parcel parcel = Parcel.obtain();
        mix.writeToParcel(parcel, 0);
        // The read position is reset to 0 because writing leaves it at the end, where
        // createFromParcel would find no data.
        parcel.setDataPosition(0);
        assertEquals("Great set", Mix.CREATOR.createFromParcel(parcel).getCommentsList().get(0).content);
        parcel.recycle();
    }

    @Test
    public void theFirstCommentOnAMixShowsWithAutoCommentsAndOneAddDialogAtATime() throws Exception {
        MainLoggedInActivity main = openMain("alice");
        main.findViewById(R.id.btn_menu_profile).performClick();
        // This mix starts with no comments, so the comment added below is its first.
        tapMix(mixList(profileTab(main, MixType.UPLOADS).getView()), "Warehouse Warmup");
        final MixPlayer player = openPlayer(main);
        player.findViewById(R.id.btnPlayPause).performClick();
        // Tapping Add Comment twice must still leave only one AddCommentDialog fragment, as the
        // count below checks.
        for (int i = 0; i < 2; i++) {
            shadowOf(player).clickMenuItem(R.id.menu_np_addcomment);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int dialogs = 0;
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            dialogs += f instanceof AddCommentDialog ? 1 : 0;
        }
        assertEquals(1, dialogs);

        addComment(player, "First!");
        waitUntil(() -> markers(player) == 1);
        // Tapping autoComments after the first comment is added makes the waveform caption show
        // that comment.
        player.findViewById(R.id.autoComments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First!", caption(player));
    }

    @Test
    public void aRecycledCommentRowDropsTheAvatarForAUserWithoutOne() throws Exception {
        // The comments come from the "data" array of the server's JSON reply, parsed straight into
        // Comment objects.
        Comment[] comments = new Gson().fromJson(JsonParser.parseString(serverGet("mixes/101/comments"))
                .getAsJsonObject().get("data"), Comment[].class);
        // Only the second comment's user loses the avatar, so row 0 still loads one and can then
        // be reused for row 1.
        comments[1].user.setAvatarUri(null);
        CommentListAdapter adapter = new CommentListAdapter(app, Arrays.asList(comments));
        View row = adapter.getView(0, null, null);
        ImageView avatar = (ImageView) row.findViewById(R.id.profileImage);
        // The wait lasts until the image loader has actually put its drawable in the first row's
        // avatar; recycling earlier would prove nothing.
        waitUntil(() -> avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // Passing the same row as convertView binds it to the comment without an avatar. The old
        // image must not stay on the recycled view.
        adapter.getView(1, row, null);
        assertNotEquals("PicassoDrawable", avatar.getDrawable().getClass().getSimpleName());
    }
}
