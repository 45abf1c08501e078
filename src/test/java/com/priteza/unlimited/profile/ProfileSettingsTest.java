/*
 * Drives ProfileSettingsActivity under Robolectric: saving edited details, refusing a taken
 * username or a blank name, picking and uploading a new profile photo after the storage
 * permission, and logging out. Each test builds the screen with open, fills EditTexts with fill
 * and clicks the update button, then after idle() compares the "wavers" document and the shared
 * prefs. Username, Instagram name and hair style are saved lowercased, while first and last names
 * keep their case. A refused save leaves the document unchanged and the screen open.
 */
package com.priteza.unlimited.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.priteza.unlimited.profile.ProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile settings screen. */
public class ProfileSettingsTest extends AppTestBase {

    @Test
    public void editDetailsFromOwnProfileSavesWaverAndPrefs() {
        String me = signIn("ann");
        ProfileActivity own = openProfile(me);
        shadowOf(own).clickMenuItem(R.id.menu_settings);
        // open checks that the intent targets ProfileSettingsActivity before building it.
        ProfileSettingsActivity settings = open(shadowOf(own).getNextStartedActivity());

        fill(settings, R.id.etFirstName, "Annie");
        fill(settings, R.id.etLastName, "Lee");
        fill(settings, R.id.etUserName, "AnnieL");
        fill(settings, R.id.etInstagram, "AnnIG");
        Button pattern = settings.findViewById(R.id.btnPattern);
        pattern.performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The style dialog offers 8 choices, and position 7 is shown as "Barber".
        assertEquals(8, choices.getListView().getAdapter().getCount());
        choices.getListView().performItemClick(null, 7, 7);
        assertEquals("Barber", pattern.getText().toString());
        settings.findViewById(R.id.btnUpdateProfile).performClick();
        idle();

        assertEquals("Annie", doc("wavers", me).getString("firstName"));
        assertEquals("Lee", doc("wavers", me).getString("lastName"));
        // Username, Instagram name and pattern are stored in lower case, for example "AnnieL"
        // becomes "anniel".
        assertEquals("anniel", doc("wavers", me).getString("userName"));
        assertEquals("annig", doc("wavers", me).getString("instagram"));
        assertEquals("barber", doc("wavers", me).getString("pattern"));
        // The document's id field is set to the signed-in uid.
        assertEquals(me, doc("wavers", me).getString("id"));
        assertEquals("anniel", prefs().getString("user_name", ""));
        assertEquals("barber", prefs().getString("wave_pattern", ""));
        assertEquals("annig", prefs().getString("instagram_username", ""));
        assertEquals("Profile successfully updated", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        // Reopened, the stored Barber style shows as such and is saved again unchanged.
        ProfileSettingsActivity again = open(new Intent(app, ProfileSettingsActivity.class));
        assertEquals("Barber", ((Button) again.findViewById(R.id.btnPattern)).getText().toString());
        again.findViewById(R.id.btnUpdateProfile).performClick();
        idle();
        assertEquals("barber", doc("wavers", me).getString("pattern"));
    }

    @Test
    public void takenUsernameAndMissingNameAreRefused() {
        String me = signIn("ann");
        // Bob's stored username is "bob", so typing "Bob" clashes once it is lowercased.
        seedWaver("bob-uid", "bob", null);
        ProfileSettingsActivity settings = open(new Intent(app, ProfileSettingsActivity.class));
        fill(settings, R.id.etFirstName, "Ann");
        fill(settings, R.id.etLastName, "Lee");
        fill(settings, R.id.etUserName, "Bob");
        settings.findViewById(R.id.btnUpdateProfile).performClick();
        idle();
        assertEquals("This username has been taken!", message());
        // The refused save leaves ann's username as it was.
        assertEquals("ann", doc("wavers", me).getString("userName"));

        fill(settings, R.id.etUserName, "ann");
        // A blank first name is refused, with a message that also names the hair style.
        fill(settings, R.id.etFirstName, "");
        settings.findViewById(R.id.btnUpdateProfile).performClick();
        idle();
        assertEquals("Please make sure to fill in all profile info, including your hair style", message());
        // The first name keeps the value it held before this test's edits, and the screen stays
        // open.
        assertEquals("Firstann", doc("wavers", me).getString("firstName"));
        assertFalse(settings.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPhotoAsksForStorageThenUploads() throws IOException {
        String me = signIn("ann");
        ProfileSettingsActivity settings = open(new Intent(app, ProfileSettingsActivity.class));
        settings.findViewById(R.id.profilePhoto).performClick();
        // Clicking the photo first requests storage permission with request code 4000, before any
        // picker is started.
        assertEquals(4000, shadowOf(settings).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the permission callback directly with a grant; only after that is the picker for
        // MediaStore's external images started.
        settings.onRequestPermissionsResult(4000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        File photo = new File(app.getFilesDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        fill(settings, R.id.etFirstName, "Ann");
        fill(settings, R.id.etLastName, "Lee");
        settings.findViewById(R.id.btnUpdateProfile).performClick();
        idle();

        // The upload lands at firebase-storage/profilePhoto/<uid>.jpg, and the matching length
        // shows the bytes were copied unchanged.
        File stored = new File(app.getFilesDir(), "firebase-storage/profilePhoto/" + me + ".jpg");
        assertEquals(photo.length(), stored.length());
        // Both the waver's imageUrl and the profile_photo_url pref point at the stored file's Uri.
        assertEquals(Uri.fromFile(stored).toString(), doc("wavers", me).getString("imageUrl"));
        assertEquals(Uri.fromFile(stored).toString(), prefs().getString("profile_photo_url", ""));
    }

    @Test
    public void logOutEndsSessionAndClearsPrefs() {
        signIn("ann");
        // The prefs are filled first, so the clearing done by logout is visible.
        prefs().edit().putString("first_name", "Ann").putString("last_name", "Lee").putString("wave_pattern", "360")
                .putString("instagram_username", "annig").commit();
        ProfileSettingsActivity settings = open(new Intent(app, ProfileSettingsActivity.class));
        shadowOf(settings).clickMenuItem(R.id.menu_logout);
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        for (String key : new String[]{"first_name", "last_name", "user_name", "user_id", "wave_pattern", "instagram_username"}) {
            // The "unset" default tells a missing key apart from an empty one: each key must still
            // exist and hold "".
            assertEquals(key, "", prefs().getString(key, "unset"));
        }
        assertTrue(settings.isFinishing());
    }

    // --- helpers ---

    private static ProfileSettingsActivity open(Intent intent) {
        assertEquals(ProfileSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Only sets the text; the screen reads the field when the update button is clicked.
     */
    private static void fill(ProfileSettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String message() {
        // Reads the latest dialog's message through CreatePostTest's helper.
        return CreatePostTest.message((AlertDialog) ShadowDialog.getLatestDialog());
    }
}
