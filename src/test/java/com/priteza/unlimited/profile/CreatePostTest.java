/*
 * Drives post creation through MainActivity's third tab under Robolectric. Each test feeds
 * CreatePostFragment the activity results that a picker, camera or cropper would return, clicks
 * the post menu item, then reads back the stored Firestore "post" documents and the uploaded
 * files. A complete profile is seeded with completeProfilePrefs before posting, because the post
 * action first checks sign-in and profile, as postGatesSignInProfileAndContent shows. After every
 * photo result the crop helper must run: it takes the cropper request MainActivity started, runs
 * CropImageActivity and routes the result back. idle() after each click lets queued uploads and
 * writes finish before the assertions.
 */
package com.priteza.unlimited.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.StandInPushServer;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Creating a post on MainActivity's third tab. The picked photo is shown, so graphics are native. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePostTest extends AppTestBase {

    @Test
    public void galleryPhotoCroppedCaptionedTaggedIsUploadedAndPosted() throws IOException {
        // signIn returns the uid, which is what the post's profileId must equal.
        String me = signIn("ann");
        completeProfilePrefs();
        MainActivity main = openPostTab();
        CreatePostFragment fragment = fragment(main);

        // Request code 2000 with a file Uri is how this test hands over a picked photo. The
        // fragment then asks MainActivity to start the cropper, so crop must follow before
        // anything else is started.
        fragment.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile("image1.png"))));
        crop(main);
        shadowOf(main).clickMenuItem(R.id.menu_hashtag);
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        tags.getListView().performItemClick(null, 6, 6);
        assertEquals("#haircare", fragment.tvSelectedTag.getText().toString());
        caption(main).setText("fresh cut");
        shadowOf(main).clickMenuItem(R.id.menu_post);
        // Runs the queued upload and the Firestore write, so the post document and the stored file
        // exist before they are read.
        idle();

        List<QueryDocumentSnapshot> posts = docs("post");
        assertEquals(1, posts.size());
        QueryDocumentSnapshot post = posts.get(0);
        assertEquals(me, post.getString("profileId"));
        assertEquals("fresh cut", post.getString("caption"));
        assertEquals("photo", post.getString("type"));
        assertEquals("haircare", post.getString("tag"));
        assertEquals("ann", post.getString("userName"));
        assertEquals("Ann", post.getString("firstName"));
        assertEquals(StandInPushServer.installationToken(), post.getString("receiverToken"));
        assertTrue(post.get("postDate") instanceof Timestamp);
        // imageUrl is a file Uri into the local firebase-storage directory, so the upload can be
        // checked by comparing its byte length with the source photo.
        File uploaded = new File(Uri.parse(post.getString("imageUrl")).getPath());
        assertTrue(uploaded.getPath(), uploaded.getPath().contains("/firebase-storage/postPhoto/"));
        assertEquals(photoFile("image1.png").length(), uploaded.length());
        assertEquals(7, MainActivity.sessionPoints);
        // After a successful post the caption box is cleared and the tabs return to the first one.
        assertEquals("", caption(main).getText().toString());
        assertEquals(0, MainActivity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void cameraPhotoPostsAsPhotoAndVideoPickAsVideo() throws IOException {
        signIn("ann");
        completeProfilePrefs();
        MainActivity main = openPostTab();
        CreatePostFragment fragment = fragment(main);

        // Request code 3000 delivers an 8x8 bitmap in the "data" extra instead of a Uri, and the
        // cropper is still started for it.
        fragment.onActivityResult(3000, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Uri captured = crop(main);
        // Registers three bytes as the content behind the cropped Uri, so the upload can open that
        // Uri through the content resolver.
        shadowOf(main.getContentResolver()).registerInputStream(captured, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        caption(main).setText("camera");
        shadowOf(main).clickMenuItem(R.id.menu_post);
        idle();
        assertEquals("photo", docs("post").get(0).getString("type"));
        assertTrue(docs("post").get(0).getString("imageUrl").contains("/postPhoto/"));

        // Reselects the post tab for the second post; the fragment reference obtained earlier is
        // reused below.
        openPostTabAgain(main);
        File video = new File(app.getFilesDir(), "video1.mp4");
        // Four bytes in a file named .mp4 are picked with no crop step. The expected "video" type
        // and postVideo folder show that the fragment treats this pick as a video.
        try (FileOutputStream out = new FileOutputStream(video)) { out.write(new byte[]{0, 0, 0, 24}); }
        fragment.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        caption(main).setText("clip");
        shadowOf(main).clickMenuItem(R.id.menu_post);
        idle();
        // Finds the clip by its caption, because both posts now exist and their order in
        // docs("post") is not relied on.
        QueryDocumentSnapshot clip = docs("post").stream().filter(d -> "clip".equals(d.getString("caption"))).findFirst().get();
        assertEquals("video", clip.getString("type"));
        assertTrue(clip.getString("imageUrl").contains("/postVideo/"));
    }

    @Test
    public void postGatesSignInProfileAndContent() throws IOException {
        // Nobody is signed in yet, so posting shows the account dialog. Its positive button starts
        // OnboardingActivity.
        MainActivity main = openPostTab();
        shadowOf(main).clickMenuItem(R.id.menu_post);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in or create an account to post on EveryWaver", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Now signed in but without completeProfilePrefs, so posting is refused with the profile
        // prompt, which leads to ProfileSettingsActivity.
        signIn("ann");
        shadowOf(main).clickMenuItem(R.id.menu_post);
        AlertDialog incomplete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update your photo and information to post to EveryWaver!", message(incomplete));
        incomplete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the profile complete and a cropped photo but no caption, posting shows the
        // missing-content message instead.
        completeProfilePrefs();
        fragment(main).onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile("image2.png"))));
        crop(main);
        shadowOf(main).clickMenuItem(R.id.menu_post);
        assertEquals("Please add both a photo and caption to post!", message((AlertDialog) ShadowDialog.getLatestDialog()));
        // Idles before checking, so any write the refused post had queued would already have
        // landed.
        idle();
        assertTrue(docs("post").isEmpty());
    }

    @Test
    public void twoPhotosWithTheSameNameKeepTheirOwnUploads() throws IOException {
        signIn("ann");
        completeProfilePrefs();
        MainActivity main = openPostTab();
        // A second file also named image1.png, in another directory and holding 3 bytes rather
        // than a PNG, so the two uploads can be told apart by length.
        File other = new File(new File(app.getFilesDir(), "other"), "image1.png");
        other.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(other)) { out.write(new byte[]{1, 2, 3}); }
        for (File photo : new File[]{photoFile("image1.png"), other}) {
            fragment(main).onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            crop(main);
            // The caption carries the source file's parent directory, which later lets each post
            // locate the file it came from.
            caption(main).setText(photo.getParent());
            shadowOf(main).clickMenuItem(R.id.menu_post);
            idle();
            openPostTabAgain(main);
        }
        assertEquals(2, docs("post").size());
        for (QueryDocumentSnapshot post : docs("post")) {
            File uploaded = new File(Uri.parse(post.getString("imageUrl")).getPath());
            // Rebuilds each source path from its caption and compares lengths. If both uploads had
            // ended up in one stored file, one of the two lengths would not match.
            assertEquals(new File(post.getString("caption"), "image1.png").length(), uploaded.length());
        }
    }

    // --- helpers ---

    private MainActivity openPostTab() {
        MainActivity main = ProfileTest.openMain();
        openPostTabAgain(main);
        return main;
    }

    private static void openPostTabAgain(MainActivity main) {
        // tabLayout is a static field on MainActivity; index 2 is the third tab, which holds
        // CreatePostFragment.
        MainActivity.tabLayout.getTabAt(2).select();
        idle();
    }

    private static CreatePostFragment fragment(MainActivity main) {
        return ProfileTest.fragment(main, CreatePostFragment.class);
    }

    private static EditText caption(MainActivity main) {
        return fragment(main).etCaption;
    }

    /** Runs the cropper MainActivity was asked to start and hands its result back; returns the cropped uri. */
    private static Uri crop(MainActivity main) {
        // Takes the pending startActivityForResult request; a missing request fails the next line.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
        // Building and setting up the cropper is enough for it to hold a result code and intent,
        // which are passed back unchanged.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        Intent result = shadowOf(cropper).getResultIntent();
        // Delivers the cropper's result to MainActivity, after which the fragment's getTheUri
        // holds the cropped Uri.
        shadowOf(main).receiveResult(request.intent, shadowOf(cropper).getResultCode(), result);
        idle();
        return fragment(main).getTheUri();
    }

    private File photoFile(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // The 16x16 PNG is written only once per name, so repeated calls return the same file with
        // the same length.
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes.toByteArray()); }
        }
        return file;
    }

    /** As after a completed settings screen: the waver's document (which MainActivity copies to the prefs) and the prefs. */
    private void completeProfilePrefs() {
        String me = FirebaseAuth.getInstance().getUid();
        // Writes both the waver document and the prefs; commit() writes the prefs synchronously,
        // so later reads see them at once.
        ProfileTest.update("wavers", me, "firstName", "Ann", "lastName", "Lee", "imageUrl", "file:///ann.jpg");
        prefs().edit().putString("first_name", "Ann").putString("last_name", "Lee")
                .putString("profile_photo_url", "file:///ann.jpg").commit();
    }

    /**
     * Reads the dialog's standard message TextView. ProfileSettingsTest reuses this helper.
     */
    static String message(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
