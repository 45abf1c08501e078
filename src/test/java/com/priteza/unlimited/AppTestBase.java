/*
 * Base for the app's Robolectric tests. Before each test it empties the auth, Firestore and
 * messaging state and the app's static counters, all of which otherwise carry over between tests
 * in one process. It also prepares media playback and Picasso. Helpers then seed data through the
 * normal Firebase calls and run the main looper until callbacks settle. await turns an
 * asynchronous Task into a value or a test failure.
 */
package com.priteza.unlimited;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthTestHooks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirestoreTestHooks;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.PushTestHooks;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.main.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a clean process state, sign-in, seeding through the stand-ins' own API, and idling. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        FirestoreTestHooks.reset();
        AuthTestHooks.reset();
        PushTestHooks.reset();
        // The brush session data and the points live in statics of App and MainActivity, so they
        // are cleared by hand.
        App.clearBrushSessionData();
        MainActivity.sessionPoints = 0;
        MainActivity.totalPoints = 0;
        // Every media source reports a length of 100 ms and prepares without delay, so the
        // screens' players can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Creates Picasso's content provider, which hands Picasso the application context before
        // any screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void clearFirebaseApp() {
        // Drops the initialized Firebase apps so that the next test starts without one.
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs what the main looper has, including the stand-ins' task callbacks and what they post in turn. */
    protected static void idle() {
        // Five passes bound the run. Tasks scheduled later than the current clock are left for
        // idleFor.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration duration) {
        // Advances the looper clock so that delayed posts run, then settles what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    protected static <T> T await(Task<T> task) {
        // Fails the test if the task is still pending after idling. If the task ended with an
        // exception, that exception becomes the failure's cause.
        idle();
        if (!task.isComplete()) throw new AssertionError("task not complete");
        if (!task.isSuccessful()) throw new AssertionError("task failed", task.getException());
        return task.getResult();
    }

    /** Creates an account, signs in, and writes wavers/{uid} and the prefs as RegisterActivity does. */
    protected String signIn(String username) {
        // The email is built from the username, and every account gets the same password.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword(username + "@example.com", "secret1"));
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> waver = new HashMap<>();
        waver.put("uid", uid);
        waver.put("userName", username);
        waver.put("firstName", "First" + username);
        waver.put("lastName", "Last");
        waver.put("pattern", "360");
        save("wavers", uid, waver);
        // commit writes synchronously, so the values are readable as soon as signIn returns.
        prefs().edit().putString("user_id", uid).putString("user_name", username).commit();
        return uid;
    }

    /** Makes the signed-in user's account paid at the given level, as UpgradeActivity's purchase path stores it. */
    protected void setAccount(AccountType type) {
        // Stores both the numeric value and the enum name, under separate keys.
        prefs().edit().putInt("account_value", type.getValue()).putString("account_type", type.name()).commit();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE);
    }

    protected static void save(String collection, String id, Map<String, Object> data) {
        // Blocks until the write completes, so later reads in the test see it.
        await(FirebaseFirestore.getInstance().collection(collection).document(id).set(data));
    }

    protected static DocumentSnapshot doc(String collection, String id) {
        return await(FirebaseFirestore.getInstance().collection(collection).document(id).get());
    }

    protected static List<QueryDocumentSnapshot> docs(String collection) {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        // The query result is iterable but not a List, so its documents are copied.
        for (QueryDocumentSnapshot d : await(FirebaseFirestore.getInstance().collection(collection).get())) list.add(d);
        return list;
    }

    /** The first EditText in a view tree (dialogs built in code hold theirs without an id). */
    protected static EditText findEditText(View view) {
        // Searches depth-first with children in order, and returns null when the tree has no
        // EditText.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Seeds a post as CreatePostFragment writes it. */
    protected static String seedPost(String ownerId, String ownerName, String type, String imageUrl) {
        Map<String, Object> post = new HashMap<>();
        post.put("profileId", ownerId);
        post.put("profileImageUrl", "");
        post.put("imageUrl", imageUrl);
        post.put("caption", "caption of " + ownerName);
        post.put("type", type);
        post.put("tag", "");
        post.put("firstName", "First" + ownerName);
        post.put("lastName", "Last");
        post.put("userName", ownerName);
        post.put("receiverToken", "token-" + ownerName);
        // The date is a server timestamp, likes start at 0 and the ratings list starts empty.
        post.put("postDate", com.google.firebase.firestore.FieldValue.serverTimestamp());
        post.put("rates_array_integers", new ArrayList<>());
        post.put("likes", 0);
        // document() with no id gives a new random id, and the post is then written under that id.
        String id = FirebaseFirestore.getInstance().collection("post").document().getId();
        save("post", id, post);
        return id;
    }
}
