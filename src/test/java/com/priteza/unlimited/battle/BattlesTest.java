/*
 * Robolectric tests for the battles list (BattleActivity and the battles tab of MainActivity), for
 * sending a challenge from CreateBattleActivity, and for accepting, declining or revoking one in
 * AcceptBattleActivity. The static helpers are shared with BattleDetailTest: seedBattle writes
 * battle documents, tapBattleRow builds the list and returns the intent a row tap starts, and
 * pickMedia answers the gallery pick with a file. dialogTitle, onlyNotification and onlyPushes
 * then read back what the app produced. A test signs in, seeds documents, builds an activity,
 * clicks and calls idle() before asserting, because writes, uploads and pushes complete
 * asynchronously.
 */
package com.priteza.unlimited.battle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.PushTestHooks;
import com.google.firebase.messaging.StandInPushServer;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Battle;
import com.priteza.unlimited.profile.ProfileSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The battles list, challenging a waver, accepting and declining a challenge. */
public class BattlesTest extends AppTestBase {

    /** Seeds a killshot battle (threshold 5) as CreateBattleFragment writes it and accepting and voting update it. */
    static String seedBattle(String sender, String senderName, String receiver, String receiverName,
                             boolean accepted, int senderVotes, int receiverVotes) {
        // The fields match what the screens read. Vote lists hold user ids, and "votes" records
        // which participants have at least one vote.
        Map<String, Object> b = new HashMap<>();
        // A server timestamp orders the lists, which show the newest battles first.
        b.put("createdAt", FieldValue.serverTimestamp());
        b.put("isAccepted", accepted);
        // A pending battle is neither accepted nor active, so the All Battles list leaves it out.
        b.put("isActive", accepted);
        b.put("likes", 0);
        b.put("senderPhotoUrl", "https://example.com/" + senderName + ".jpg");
        b.put("senderProfile", sender);
        b.put("senderToken", "token-" + senderName);
        b.put("senderUserName", senderName);
        // The receiver's photo and token stay empty until the challenge is accepted.
        b.put("receiverPhotoUrl", accepted ? "https://example.com/" + receiverName + ".jpg" : "");
        b.put("receiverProfile", receiver);
        b.put("receiverToken", accepted ? "token-" + receiverName : "");
        b.put("receiverUserName", receiverName);
        b.put("threshold", 5);
        b.put("type", "killshot");
        ArrayList<String> sv = new ArrayList<>(), rv = new ArrayList<>(), votes = new ArrayList<>();
        // Made-up voter ids (fanN and rfanN) keep the two sides apart. With senderVotes 2 and
        // receiverVotes 1, sv is [fan0, fan1], rv is [rfan0] and voters is [fan0, fan1, rfan0].
        for (int i = 0; i < senderVotes; i++) sv.add("fan" + i);
        for (int i = 0; i < receiverVotes; i++) rv.add("rfan" + i);
        // "votes" gets a participant's id only if that side has one or more votes. In the 2 to 1
        // example it is [sender, receiver].
        if (senderVotes > 0) votes.add(sender);
        if (receiverVotes > 0) votes.add(receiver);
        ArrayList<String> voters = new ArrayList<>(sv);
        voters.addAll(rv);
        b.put("senderVotes", sv);
        b.put("receiverVotes", rv);
        b.put("votes", votes);
        b.put("voters", voters);
        // document() only generates a fresh id locally; the document itself is written by save on
        // the next line.
        String id = FirebaseFirestore.getInstance().collection("battle").document().getId();
        save("battle", id, b);
        return id;
    }

    /**
     * Measures and lays out at a fixed 1080x1920 so the RecyclerView binds its rows. Without this,
     * findViewHolderForAdapterPosition returns null.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    static String rowText(RecyclerView rv, int row, int id) {
        // Throws NullPointerException if the row has not been laid out or is off screen.
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Opens the battles list as a battle notification does, picks the tab, taps the row; returns the started intent. */
    static Intent tapBattleRow(int tab, int row) {
        // A fresh list activity is built on each call, so every tap reads the current documents.
        BattleActivity list = Robolectric.buildActivity(BattleActivity.class).setup().get();
        idle();
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
        RecyclerView rv = list.findViewById(R.id.rvBattles);
        layout(rv);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The intent is only recorded, not started; the caller builds the target activity from it.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Taps the media view, answers the gallery pick with a photo file; returns the picker intent. */
    static Intent pickMedia(Activity activity, int viewId) throws IOException {
        // The name is fixed, so every call rewrites the same pick.jpg. The same-file-name tests
        // rely on this.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the inline Base64 payload as the file's bytes.
            out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0));
        }
        // Clicking the media view is expected to launch a gallery pick intent.
        activity.findViewById(viewId).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers RESULT_OK with the file's Uri as the picked data, as a gallery app would answer
        // the pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // The pick intent is returned so callers can check its MIME type and extras.
        return pick;
    }

    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Framework dialogs are read through their shadow. Any other kind, such as an androidx
        // AlertDialog, is read from its alertTitle view.
        if (d instanceof AlertDialog) return shadowOf((AlertDialog) d).getTitle().toString();
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The one notification written, checked for type, addressee and sender. */
    public static QueryDocumentSnapshot onlyNotification(String type, String receiverId, String senderId) {
        List<QueryDocumentSnapshot> notes = docs("notifications");
        // Fails if no notification or more than one was written.
        assertEquals(1, notes.size());
        assertEquals(type, notes.get(0).getString("type"));
        assertEquals(receiverId, notes.get(0).getString("receiverId"));
        assertEquals(senderId, notes.get(0).getString("senderId"));
        return notes.get(0);
    }

    /** The pushes delivered: to exactly these tokens, in order, all with this title; returns the first. */
    public static StandInPushServer.Push onlyPushes(String title, String... tokens) {
        List<StandInPushServer.Push> pushes = PushTestHooks.deliveredPushes();
        // The push count must equal the token count, and tokens must match by position, so order
        // matters.
        assertEquals(tokens.length, pushes.size());
        for (int i = 0; i < tokens.length; i++) {
            assertEquals(tokens[i], pushes.get(i).token);
            assertEquals(title, pushes.get(i).title);
        }
        return pushes.get(0);
    }

    private void completeProfile() {
        // commit() writes synchronously, so the next activity sees a complete profile. Without
        // these values CreateBattleActivity asks the user to finish their profile first.
        prefs().edit().putString("first_name", "Alice").putString("last_name", "Last")
                .putString("profile_photo_url", "https://example.com/alice.jpg").commit();
    }

    // Tab 3 of MainActivity lists accepted battles newest first; My Battles adds pending ones; record saved.
    @Test
    public void battlesTabListsBattlesAndSavesRecord() {
        String alice = signIn("alice");
        // Four battles: alice beats bob 2 to 1, carol leads alice 3 to 0, bob ties carol 1 to 1,
        // and alice's challenge to dave is still pending.
        seedBattle(alice, "alice", "bobId", "bob", true, 2, 1);
        seedBattle("carolId", "carol", alice, "alice", true, 3, 0);
        seedBattle("bobId", "bob", "carolId", "carol", true, 1, 1);
        seedBattle(alice, "alice", "daveId", "dave", false, 0, 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // MainActivity exposes its tab layout statically; tab 3 holds the battles page.
        MainActivity.tabLayout.getTabAt(3).select();
        idle();
        View page = null;
        // The list lives inside the BattleFragment hosted by MainActivity, so its view is looked
        // up there.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BattleFragment) page = f.getView();
        }
        RecyclerView rv = page.findViewById(R.id.rvBattles);
        layout(rv);
        // Only the three accepted battles are shown; the pending one is left out.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("bob vs carol", rowText(rv, 0, R.id.tvVersus));
        assertEquals("Killshot Battle", rowText(rv, 0, R.id.tvBattleType));
        // 3 equals the threshold of 5 less the two votes cast in all.
        assertEquals("3\nVotes Left", rowText(rv, 0, R.id.tvVotesLeft));
        assertEquals("Currently tied at 1", rowText(rv, 0, R.id.tvBattleLeader));
        // Carol leads 3 to 0, a margin of 3.
        assertEquals("carol leads by 3", rowText(rv, 1, R.id.tvBattleLeader));
        // Alice leads one accepted battle and trails the other, which gives a record of 1 - 1. The
        // pending battle and the battle without alice add nothing.
        assertEquals("1 - 1", doc("wavers", alice).getString("battleRecord"));

        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        layout(rv);
        // My Battles lists alice's two accepted battles plus her pending one.
        assertEquals(3, rv.getAdapter().getItemCount());
        // The pending battle is the newest, so it is row 0, shown from the sender's side.
        assertEquals("You requested", rowText(rv, 0, R.id.tvVersus));
        assertEquals("Waiting for opponent", rowText(rv, 0, R.id.tvBattleLeader));
        assertEquals("Killshot Battle with dave", rowText(rv, 0, R.id.tvBattleType));
        // Next comes carol vs alice, the newer of alice's two accepted battles.
        assertEquals("carol vs alice", rowText(rv, 1, R.id.tvVersus));
    }

    // Without sign-in, and with a battle document missing a field, the rest still list.
    @Test
    public void guestSeesCompleteBattlesOnly() {
        seedBattle("bobId", "bob", "carolId", "carol", true, 1, 0);
        // A battle with only createdAt and senderProfile must be skipped rather than break the
        // list.
        Map<String, Object> broken = new HashMap<>();
        broken.put("createdAt", FieldValue.serverTimestamp());
        broken.put("senderProfile", "eveId");
        save("battle", "broken", broken);

        BattleActivity list = Robolectric.buildActivity(BattleActivity.class).setup().get();
        idle();
        RecyclerView rv = list.findViewById(R.id.rvBattles);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(1, rv.getAdapter().getItemCount());
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        // A guest has no battles of their own, so My Battles is empty.
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    // A pending row's red leader text must not stay on a recycled row that shows a normal battle.
    @Test
    public void recycledRowLosesPendingRedText() {
        String alice = signIn("alice");
        // The current user sends this battle and it is not accepted, so it binds as a pending row
        // with red leader text.
        Battle pending = new Battle();
        pending.setSenderProfile(alice);
        pending.setReceiverName("bob");
        Battle normal = new Battle();
        normal.setSenderName("carol");
        normal.setReceiverName("dave");
        normal.setAccepted(true);
        normal.setActive(true);
        BattleAdapter adapter = new BattleAdapter(app, Arrays.asList(pending, normal));
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        // One holder is bound to both positions, just as a recycled row is rebound.
        BattleAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        TextView leader = holder.itemView.findViewById(R.id.tvBattleLeader);

        adapter.onBindViewHolder(holder, 0);
        // The pending binding paints the leader text red.
        assertEquals(Color.RED, leader.getCurrentTextColor());
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Currently tied at 0", leader.getText().toString());
        // Rebinding a normal battle must reset the text colour as well as the text.
        assertNotEquals(Color.RED, leader.getCurrentTextColor());
    }

    // Challenge a waver from their profile: upload, battle document, notification, push, confirmation.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the picked photo
    public void challengeSendsBattleRequest() throws IOException {
        String alice = signIn("alice");
        completeProfile();
        Map<String, Object> bob = new HashMap<>();
        bob.put("userName", "bob");
        bob.put("token", "token-bob");
        // The receiver's waver document supplies the token the request push goes to.
        save("wavers", "bobId", bob);
        PushTestHooks.registerDevice("token-bob");

        // RECEIVER_ID and RECEIVER_NAME name the waver being challenged.
        Intent start = new Intent(app, CreateBattleActivity.class).putExtra("RECEIVER_ID", "bobId").putExtra("RECEIVER_NAME", "bob");
        CreateBattleActivity activity = Robolectric.buildActivity(CreateBattleActivity.class, start).setup().get();
        idle();
        activity.findViewById(R.id.btnBattleType).performClick();
        // Item 0 of the type list is the killshot type.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        activity.findViewById(R.id.btnSetLimit).performClick();
        // Item 0 of the limit list gives the threshold of 5.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("image/*", pickMedia(activity, R.id.ivBattlePhoto).getType());
        activity.findViewById(R.id.btnSendRequest).performClick();
        idle();

        List<QueryDocumentSnapshot> battles = docs("battle");
        assertEquals(1, battles.size());
        DocumentSnapshot b = battles.get(0);
        assertEquals(alice, b.getString("senderProfile"));
        assertEquals("bobId", b.getString("receiverProfile"));
        assertEquals("killshot", b.getString("type"));
        // Firestore returns whole numbers as Long, hence 5L.
        assertEquals(5L, b.get("threshold"));
        assertEquals(false, b.get("isAccepted"));
        // The picked photo is uploaded under battlePhoto/ as a .jpg before its URL is stored.
        assertTrue(b.getString("senderPhotoUrl").matches(".*/battlePhoto/[^/]+\\.jpg"));
        // The sender's token is this installation's messaging token.
        assertEquals(StandInPushServer.installationToken(), b.getString("senderToken"));
        assertEquals(b.getId(), onlyNotification("battleRequest", "bobId", alice).getString("postId"));
        onlyPushes("alice challenged you to a battle", "token-bob");

        assertEquals("Battle Request Sent!", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the success dialog closes the screen.
        assertTrue(activity.isFinishing());
    }

    // An incomplete profile goes to settings; a pick needs a type; sending without media stops the spinner.
    @Test
    public void challengeNeedsProfileTypeAndMedia() throws IOException {
        signIn("alice");
        Intent start = new Intent(app, CreateBattleActivity.class).putExtra("RECEIVER_ID", "bobId").putExtra("RECEIVER_NAME", "bob");
        CreateBattleActivity activity = Robolectric.buildActivity(CreateBattleActivity.class, start).setup().get();
        idle();
        // No completeProfile here, so the screen opens with the incomplete-profile dialog.
        assertEquals("Your profile is incomplete", dialogTitle());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going to settings leaves this screen open.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.ivBattlePhoto).performClick();
        assertEquals("Battle type needed", dialogTitle());
        // Without a battle type, tapping the media view starts no picker.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btnSendRequest).performClick();
        idle();
        // Sending with no media gives a dialog and hides the progress bar again.
        assertEquals("Ya missing something", dialogTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(docs("battle").isEmpty());

        // Media that can no longer be read fails the upload with a message, not an endless spinner.
        activity.findViewById(R.id.btnBattleType).performClick();
        // Item 2 of the type list is the video type.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        pickMedia(activity, R.id.ivBattlePhoto);
        // Deleting the picked file makes the upload fail to read it; delete() must return true for
        // the test to go on.
        assertTrue(new File(app.getFilesDir(), "pick.jpg").delete());
        activity.findViewById(R.id.btnSendRequest).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("An error occurred, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(docs("battle").isEmpty());
    }

    // A recreated screen keeps its one fragment; leaving it mid-upload still sends the request by name.
    @Test
    public void challengeSentAfterRecreateAndLeaving() throws IOException {
        String alice = signIn("alice");
        completeProfile();
        ActivityController<CreateBattleActivity> c = Robolectric.buildActivity(CreateBattleActivity.class,
                new Intent(app, CreateBattleActivity.class).putExtra("RECEIVER_ID", "bobId").putExtra("RECEIVER_NAME", "bob")).setup();
        c.recreate();
        CreateBattleActivity activity = c.get();
        // After recreation the back stack still holds one entry, not a second copy of the
        // fragment.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.findViewById(R.id.btnBattleType).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        pickMedia(activity, R.id.ivBattlePhoto);
        activity.findViewById(R.id.btnSendRequest).performClick();
        // The user leaves right after tapping send, before the upload has run.
        activity.onBackPressed();
        c.pause().stop().destroy();
        // Only now does pending work run, after the activity has been destroyed.
        idle();
        assertEquals(1, docs("battle").size());
        // The notification still carries the sender's name even though the screen is gone.
        assertEquals("alice", onlyNotification("battleRequest", "bobId", alice).getString("senderName"));
    }

    // The other battle screens: recreated, each keeps its one fragment on the back stack.
    @Test
    public void battleScreensKeepOneFragmentWhenRecreated() {
        List<ActivityController<? extends androidx.appcompat.app.AppCompatActivity>> screens = Arrays.asList(
                Robolectric.buildActivity(BattleActivity.class).setup(),
                Robolectric.buildActivity(AcceptBattleActivity.class, new Intent(app, AcceptBattleActivity.class).putExtra("BATTLE", new Battle())).setup(),
                Robolectric.buildActivity(BattleDetailActivity.class, new Intent(app, BattleDetailActivity.class).putExtra("BATTLE", new Battle())).setup());
        for (ActivityController<? extends androidx.appcompat.app.AppCompatActivity> c : screens) {
            c.recreate();
            assertEquals(1, c.get().getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    // My Battles picked on return to the list, before it reloads, shows the user's battles, the list its taps read.
    @Test
    public void myBattlesPickedBeforeReloadShowsOwnBattles() {
        String alice = signIn("alice");
        seedBattle("bobId", "bob", "carolId", "carol", true, 1, 0);
        seedBattle("carolId", "carol", "daveId", "dave", true, 0, 0);
        // Of the three battles, only this pending one involves alice.
        seedBattle(alice, "alice", "daveId", "dave", false, 0, 0);
        ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class).setup();
        idle();
        // Pausing and resuming stands for returning to the list. The tab is selected before any
        // idle(), so the switch happens before the reload finishes.
        c.pause().resume();
        BattleActivity list = c.get();
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        RecyclerView rv = list.findViewById(R.id.rvBattles);
        layout(rv);
        // One row: alice's pending battle, and not the two battles she is not part of.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("You requested", rowText(rv, 0, R.id.tvVersus));
    }

    // A video challenge: the picker asks for a short video, the preview replaces the photo, the upload is an mp4.
    @Test
    public void videoChallengeUploadsVideo() throws IOException {
        signIn("alice");
        completeProfile();
        Intent start = new Intent(app, CreateBattleActivity.class).putExtra("RECEIVER_ID", "bobId").putExtra("RECEIVER_NAME", "bob");
        CreateBattleActivity activity = Robolectric.buildActivity(CreateBattleActivity.class, start).setup().get();
        idle();
        activity.findViewById(R.id.btnBattleType).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent pick = pickMedia(activity, R.id.ivBattlePhoto);
        assertEquals("video/*", pick.getType());
        assertEquals(60, pick.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // A picked video shows in the video view in place of the photo preview.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vvVideo).getVisibility());
        activity.findViewById(R.id.btnSendRequest).performClick();
        idle();

        DocumentSnapshot b = docs("battle").get(0);
        assertEquals("video", b.getString("type"));
        assertTrue(b.getString("senderPhotoUrl").matches(".*/battleVideo/[^/]+\\.mp4"));
        // A video battle's cover comes from the profile photo URL that completeProfile set.
        assertEquals("https://example.com/alice.jpg", b.getString("senderCoverUrl"));

        // A second challenge with a video of the same file name keeps the first one's video.
        pickMedia(activity, R.id.ivBattlePhoto);
        activity.findViewById(R.id.btnSendRequest).performClick();
        idle();
        assertEquals(2, docs("battle").size());
        // Distinct URLs show that each upload got its own storage object.
        assertNotEquals(docs("battle").get(0).getString("senderPhotoUrl"), docs("battle").get(1).getString("senderPhotoUrl"));
    }

    // The receiver opens the pending challenge from My Battles, adds a photo and accepts.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the picked photo
    public void receiverAcceptsChallenge() throws IOException {
        String alice = signIn("alice");
        completeProfile();
        // A pending challenge from bob, with alice as the receiver.
        String id = seedBattle("bobId", "bob", alice, "alice", false, 0, 0);
        PushTestHooks.registerDevice("token-bob");

        // Tab 1 is My Battles; a pending row opens AcceptBattleActivity.
        Intent open = tapBattleRow(1, 0);
        assertEquals(AcceptBattleActivity.class.getName(), open.getComponent().getClassName());
        AcceptBattleActivity activity = Robolectric.buildActivity(AcceptBattleActivity.class, open).setup().get();
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.tvChallengeDetails)).getText().toString()
                .startsWith("bob has challenged you to a kill shot battle. The first to reach 5 votes will win."));
        pickMedia(activity, R.id.ivBattlePhoto);
        // The picked file is deleted so this first accept fails its upload.
        assertTrue(new File(app.getFilesDir(), "pick.jpg").delete());
        activity.findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The failure hides the spinner and shows a toast, and the screen stays usable.
        assertEquals("An error occurred, please try again.", ShadowToast.getTextOfLatestToast());
        // Picking again rewrites the file, so the second accept can upload it.
        pickMedia(activity, R.id.ivBattlePhoto);
        activity.findViewById(R.id.btnAccept).performClick();
        idle();

        DocumentSnapshot b = doc("battle", id);
        assertEquals(true, b.get("isAccepted"));
        assertEquals(true, b.get("isActive"));
        // The receiver's photo is uploaded under battlePhoto/ and its URL stored.
        assertTrue(b.getString("receiverPhotoUrl").matches(".*/battlePhoto/[^/]+\\.jpg"));
        assertEquals("alice", b.getString("receiverUserName"));
        assertEquals(StandInPushServer.installationToken(), b.getString("receiverToken"));
        // The sender is told that the challenge was accepted.
        assertEquals(id, onlyNotification("battleAccept", "bobId", alice).getString("postId"));
        onlyPushes("alice accepted your battle request!", "token-bob");
        assertEquals("Battle Request Accepted!", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // Two challenges accepted with photos of the same file name keep their own photos.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void acceptedPhotosKeepTheirOwnObjects() throws IOException {
        String alice = signIn("alice");
        String first = seedBattle("bobId", "bob", alice, "alice", false, 0, 0);
        // Both battles are pending with alice as the receiver and differ only in the sender.
        String second = seedBattle("carolId", "carol", alice, "alice", false, 0, 0);
        // Each pass builds a fresh list and takes the next row, so the two passes accept different
        // battles.
        for (int row = 0; row < 2; row++) {
            AcceptBattleActivity activity = Robolectric.buildActivity(AcceptBattleActivity.class, tapBattleRow(1, row)).setup().get();
            idle();
            pickMedia(activity, R.id.ivBattlePhoto);
            activity.findViewById(R.id.btnAccept).performClick();
            idle();
        }
        // Distinct URLs mean the second upload did not overwrite the first photo.
        assertNotEquals(doc("battle", first).getString("receiverPhotoUrl"), doc("battle", second).getString("receiverPhotoUrl"));
    }

    // The receiver declines a challenge; the battle is removed and the screen closes.
    @Test
    public void receiverDeclinesChallenge() {
        String alice = signIn("alice");
        String id = seedBattle("bobId", "bob", alice, "alice", false, 0, 0);
        AcceptBattleActivity activity = Robolectric.buildActivity(AcceptBattleActivity.class, tapBattleRow(1, 0)).setup().get();
        idle();
        activity.findViewById(R.id.btnDecline).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm button is labelled for the receiver's decline action.
        assertEquals("DECLINE BATTLE", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Declining deletes the battle document.
        assertFalse(doc("battle", id).exists());
        assertTrue(activity.isFinishing());
    }

    // The sender's side of a challenge: only revoke is offered; "KEEP BATTLE" keeps it, "REVOKE BATTLE" removes it.
    @Test
    public void senderRevokesChallenge() {
        String alice = signIn("alice");
        // This time alice is the sender of the pending battle.
        String id = seedBattle(alice, "alice", "bobId", "bob", false, 0, 0);
        AcceptBattleActivity activity = Robolectric.buildActivity(AcceptBattleActivity.class, tapBattleRow(1, 0)).setup().get();
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.tvChallengeDetails)).getText().toString()
                .startsWith("This battle challenge has not yet been accepted."));
        // The sender cannot accept their own challenge, so the accept button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnAccept).getVisibility());
        TextView decline = activity.findViewById(R.id.btnDecline);
        assertEquals("REVOKE", decline.getText().toString());

        decline.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(doc("battle", id).exists());
        decline.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On the sender's side the confirm button revokes rather than declines.
        assertEquals("REVOKE BATTLE", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doc("battle", id).exists());
        // Revoking writes no notification.
        assertTrue(docs("notifications").isEmpty());
    }
}
