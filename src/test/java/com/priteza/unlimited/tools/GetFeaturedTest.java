/*
 * Drives AmbassadorActivity through its link field and claim button and checks what reaches the
 * featuredPosts collection and which dialog follows. submit() builds a fresh activity, enters the
 * text and clicks, calling idle() after setup and after the click so the write and any dialog have
 * settled before assertions. The cases are a paid account, leaving while the write is pending, an
 * empty link, and a signed-out user.
 */
package com.priteza.unlimited.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.priteza.unlimited.AccountType;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.priteza.unlimited.tools.ambassador.AmbassadorActivity;
import com.priteza.unlimited.tools.products.AddProductsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Get Featured, reached by a paid account from the tools menu (MenuFragmentTest): a video link into featuredPosts. */
public class GetFeaturedTest extends AppTestBase {
    private AmbassadorActivity submit(String text) {
        AmbassadorActivity activity = Robolectric.buildActivity(AmbassadorActivity.class).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.etPromoCode)).setText(text);
        activity.findViewById(R.id.btnClaimCode).performClick();
        idle();
        return activity;
    }

    private static String message(AlertDialog dialog) {
        // Reads the body text of an androidx AlertDialog through the platform message view id.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void paidAccountSubmitsAVideoLinkForReview() {
        String uid = signIn("featured");
        // SPIN serves as the paid account here; the stored document must carry the signed-in uid
        // and the exact link.
        setAccount(AccountType.SPIN);
        AmbassadorActivity activity = submit("https://videos.example/wave1");
        assertEquals("Get Featured", activity.getTitle().toString());
        List<QueryDocumentSnapshot> posts = docs("featuredPosts");
        assertEquals(1, posts.size());
        assertEquals(uid, posts.get(0).getString("profileId"));
        assertEquals("https://videos.example/wave1", posts.get(0).getString("videoUrl"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for your submission. You will be notified if your video is approved!", message(dialog));
        // Confirming the thank-you dialog must close the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheWriteCompletesKeepsTheSubmission() {
        signIn("featured");
        // AddProductsActivity uses the same field and button ids, so both screens go through
        // identical steps and each must add one document.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(AmbassadorActivity.class, AddProductsActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            idle();
            ((EditText) activity.findViewById(R.id.etPromoCode)).setText("https://videos.example/wave3");
            activity.findViewById(R.id.btnClaimCode).performClick();
            // Back is pressed with no idle() after the click, so the write is still pending as the
            // screen finishes; the later idle() lets it complete, giving two documents across both
            // screens.
            activity.onBackPressed();
            idle();
            assertTrue(activity.isFinishing());
        }
        assertEquals(2, docs("featuredPosts").size());
    }

    @Test
    public void emptyLinkIsIgnoredAndAGuestIsAskedToSignIn() {
        signIn("featured");
        // An empty link writes nothing, shows no dialog and keeps the screen open.
        AmbassadorActivity activity = submit("");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // Signing out makes the next submit a guest one, made on a new activity instance.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        activity = submit("https://videos.example/wave2");
        // A guest submit must store nothing in featuredPosts.
        assertEquals(0, docs("featuredPosts").size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in or create an account to get featured on our social media!", message(dialog));
        // The dialog's positive button sends the guest to onboarding.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
