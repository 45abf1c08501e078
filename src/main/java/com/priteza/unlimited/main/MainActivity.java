/*
 * Runs the app's main screen: a toolbar with a profile photo button above a five-tab pager, and on
 * creation it syncs the signed-in user's account data, post ratings and messaging token. onCreate
 * builds the views, links the tabs to a MainFragmentAdapter, and then starts asynchronous Firebase
 * calls. Their callbacks write to the "EveryWaver" and "user_token" SharedPreferences and to the
 * user's document in the "wavers" collection. Static fields such as tabLayout, ivProfilePhoto,
 * homeRefreshListener and sessionPoints are shared with other classes, and the static helpers
 * depend on onCreate having assigned them. Any points held in sessionPoints are added to the
 * user's stored points when the activity is destroyed.
 */
package com.priteza.unlimited.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.priteza.unlimited.R;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.priteza.unlimited.profile.ProfileActivity;
import com.priteza.unlimited.tools.brushsession.BrushSessionActivity;
import com.priteza.unlimited.util.Helper;
import com.priteza.unlimited.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so hideMenuOptions can reach it without an instance; it is assigned in onCreate, so
     * calls made before that see null.
     */
    public static ImageView ivProfilePhoto;
    private static final int PERMISSION_REQUESTCODE = 123;
    public static Toolbar mToolbar;
    private ViewPager viewPager;
    RelativeLayout layout;
    private String profilePhoto = "";
    /**
     * Not assigned in this class; navigateToHomeAndRefresh calls it directly, so it must be set
     * before that method runs.
     */
    public static HomeRefreshListener homeRefreshListener;
    public static TabLayout tabLayout;
    /**
     * True from onPause until onPostResume, so it reads false only while the activity is fully
     * resumed.
     */
    public static boolean isPaused;
    public static Context context;
    public static String shopType = "home";
    /**
     * Filled from the "points" field by syncAccountData, and only when that field is present.
     */
    public static long totalPoints;
    /**
     * Pending points not yet written to Firestore; onDestroy adds them to the stored total and
     * resets this to zero.
     */
    public static long sessionPoints;
    public static String FRAGMENT_DATA = "transaction_data";
    public static String FRAGMENT_CLASS = "transation_target";
    public static String customTitle = "";

    /**
     * Needs tabLayout from onCreate; getTabAt returns null when the tab doesn't exist, and
     * requireNonNull then throws.
     */
    public static void navigateToHomeAndRefresh() {

        Objects.requireNonNull(MainActivity.tabLayout.getTabAt(0)).select();
        homeRefreshListener.onReadyToRefresh();

    }

    /**
     * GONE also frees the view's layout space, unlike INVISIBLE; a null argument throws when it is
     * unboxed.
     */
    public static void hideMenuOptions(Boolean hide) {

        if (hide) {
            ivProfilePhoto.setVisibility(View.GONE);
        } else {
            ivProfilePhoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // FieldValue.increment adds on the server rather than overwriting, so a stored 100 with
        // sessionPoints 15 becomes 115. The static counter is cleared as soon as the update is
        // issued, not when it succeeds, so a later onDestroy does not add the same points again.
        if (sessionPoints > 0 && FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseFirestore.getInstance().collection("wavers")
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .update("points", FieldValue.increment(sessionPoints));
            sessionPoints = 0;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //if brush session is still active when activity is back
        if (App.brushSessionActive) {
            // onCreate has assigned layout by the time onResume runs, so the snackbar has a view
            // to anchor to.
            final Snackbar snackbar = Snackbar.make(layout, "Brush Session Active", Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            // snackbar_text is the Material snackbar's message view; its text is forced to white.
            TextView tvText = snackbarView.findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.WHITE);

            snackbar.setAction("RESUME", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, BrushSessionActivity.class);
                    startActivity(intent);
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that any theme it applies affects the inflated layout.
        ThemeUtils.setTheme(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // context is assigned only inside this API 21+ branch.
            context = MainActivity.this;
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.statusBarColor));
        }


        setContentView(R.layout.activity_main_tabs);

        // new tab layout code
        MainActivity.mToolbar = findViewById(R.id.toolbar);

        // Any exception from setting the icon is swallowed, but the next line still needs a
        // non-null icon.
        try {
            // ignore if the navigation icon can't be set
            mToolbar.setNavigationIcon(R.drawable.ic_toolbar_icon);
        } catch (Exception e) {
        }

        // mutate() gives this drawable its own state, so the color filter doesn't tint other users
        // of the same resource.
        Objects.requireNonNull(mToolbar.getNavigationIcon()).mutate().setColorFilter(getResources().getColor(R.color.appIconColor), PorterDuff.Mode.SRC_IN);
        ivProfilePhoto = findViewById(R.id.ivProfilePhoto);

        // A signed-in user opens ProfileActivity for their own uid. Otherwise a non-cancelable
        // dialog appears: "OK" opens onboarding and "Not Now" only closes the dialog.
        ivProfilePhoto.setOnClickListener(view -> {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                intent.putExtra("profile_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                startActivity(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Log in or create an account to view your profile")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setNegativeButton("Not Now",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(MainActivity.this, OnboardingActivity.class);
                                        startActivity(intent);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

                // it tells user need to be logged in to view profile
            }
        });

        setSupportActionBar(mToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        getSupportActionBar().setSubtitle("");
        // The home icon is shown on phones and hidden when the wide-tablet resource flag is set.
        getSupportActionBar().setDisplayShowHomeEnabled(!useTabletMenu());

        // This layout is the anchor for the brush-session snackbar in onResume.
        layout = findViewById(R.id.drawer);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        MainFragmentAdapter adapter = new MainFragmentAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // With five pages, a limit of 4 on each side of the current page keeps every page alive
        // once it has been created, so switching tabs doesn't recreate fragments.
        viewPager.setOffscreenPageLimit(4);

        tabLayout = findViewById(R.id.tabLayout);
        // Running this after the adapter is set creates one tab per adapter page; the
        // getTabAt(0..4) calls below assume at least five pages.
        tabLayout.setupWithViewPager(viewPager);
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_tab_home);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_explore_video);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(R.drawable.ic_add_post);
        Objects.requireNonNull(tabLayout.getTabAt(3)).setIcon(R.drawable.ic_battle);
        Objects.requireNonNull(tabLayout.getTabAt(4)).setIcon(R.drawable.ic_tab_menu);

        // Set the text colors for the different states (normal, selected)
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.grey_light), ContextCompat.getColor(this, R.color.grey_light));
        // Set the color of the tab icons
        int color = ContextCompat.getColor(this, R.color.unselectedTabColor);
        // Every icon starts with the unselected tint; onTabSelected and the delayed task below
        // recolor the active one.
        Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(tabLayout.getTabAt(1)).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(tabLayout.getTabAt(4)).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Change the color of the selected tab icon
                int color = ContextCompat.getColor(MainActivity.this, R.color.appIconColor);
                // Only tab 4 shows the profile photo and resets shopType to "home"; every other
                // tab hides the photo.
                Objects.requireNonNull(tab.getIcon()).setColorFilter(color, PorterDuff.Mode.SRC_IN);

                // show the profile photo only on the menu tab
                if (tab.getPosition() == 4) {
                    MainActivity.shopType = "home";
                    MainActivity.hideMenuOptions(false);
                } else {
                    MainActivity.hideMenuOptions(true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Reset the color of the unselected tab icon
                int color = ContextCompat.getColor(MainActivity.this, R.color.unselectedTabColor);
                // Restores the unselected tint so that only one icon carries the highlight color.
                tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);


            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // set selected tab on slight delay for starting color manipulation
        new Handler().postDelayed(() -> {
            // If tab 0 is already selected, select() fires onTabReselected, which does nothing, so
            // the home icon is tinted here directly after the 100 ms delay.
            tabLayout.getTabAt(0).select();
            int iconColor = ContextCompat.getColor(MainActivity.this, R.color.appIconColor);
            tabLayout.getTabAt(0).getIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }, 100);

        Helper.updateAndroidSecurityProvider(this);

        // The token refresh runs for guests as well; the two sync calls read the current user's
        // uid, so they run only when someone is signed in.
        refreshToken();
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            syncAccountData();
            syncRatings(FirebaseAuth.getInstance().getCurrentUser().getUid());
        }

    }

    /**
     * Reads wavers/{uid} once. On success with an existing document, it copies the profile fields
     * into "EveryWaver" prefs, writing "" for each missing field so stale values are overwritten.
     * It then loads the photo into the toolbar. A failed read or a missing document changes
     * nothing.
     */
    private void syncAccountData() {

        // Query the database to check if the user exists
        FirebaseFirestore.getInstance().collection("wavers")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {

                                if (document.getString("imageUrl") != null) {
                                    profilePhoto = document.getString("imageUrl");
                                }

                                SharedPreferences.Editor editor = getSharedPreferences("EveryWaver", MODE_PRIVATE).edit();
                                if (document.getString("firstName") != null) {
                                    editor.putString("first_name", document.getString("firstName"));
                                } else {
                                    editor.putString("first_name", "");
                                }
                                if (document.getString("lastName") != null) {
                                    editor.putString("last_name", document.getString("lastName"));
                                } else {
                                    editor.putString("last_name", "");
                                }
                                if (document.getString("userName") != null) {
                                    editor.putString("user_name", document.getString("userName"));
                                } else {
                                    editor.putString("user_name", "");
                                }
                                if (document.getString("pattern") != null) {
                                    editor.putString("wave_pattern", document.getString("pattern"));
                                } else {
                                    editor.putString("wave_pattern", "");
                                }
                                if (document.getString("instagram") != null) {
                                    editor.putString("instagram_username", document.getString("instagram"));
                                } else {
                                    editor.putString("instagram_username", "");
                                }
                                if (document.getString("imageUrl") != null) {
                                    editor.putString("profile_photo_url", document.getString("imageUrl"));
                                } else {
                                    editor.putString("profile_photo_url", "");
                                }
                                // getLong returns a boxed Long, so the null check prevents an
                                // unboxing exception.
                                if (document.getLong("points") != null) {

                                    totalPoints = document.getLong("points");
                                }

                                // The document id is the uid used in the query.
                                editor.putString("user_id", document.getId());
                                // apply() writes to disk asynchronously; readers in this process
                                // see the new values at once.
                                editor.apply();


                                // The application context ties the Glide request to the app's
                                // lifecycle rather than this activity's; the placeholder shows
                                // until the image loads or when profilePhoto is empty.
                                Glide.with(getApplicationContext())
                                        .load(profilePhoto)
                                        .placeholder(R.drawable.ic_profile)
                                        .centerCrop()
                                        .into(ivProfilePhoto);
                            }
                        }
                    }
                });

    }

    /**
     * Pools every number in "rates_array_integers" across the user's posts into one mean. For
     * posts [4, 5] and [3], total is 12 and number is 3, so averageRating is 4.0 and
     * ratings_received is [4, 5, 3].
     */
    private void syncRatings(String profileId) {

        // Collect the ratings of all posts by this user and store their average
        FirebaseFirestore.getInstance().collection("post")
                .whereEqualTo("profileId", profileId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            double total = 0;
                            ArrayList<Number> ratingsList = new ArrayList<>();
                            int number = 0;

                            for (QueryDocumentSnapshot document : task.getResult()) {

                                if (document.get("rates_array_integers") != null) {

                                    // Firestore returns array fields as lists; the cast takes each
                                    // element as a Number.
                                    for (Number num : (ArrayList<Number>) document.get("rates_array_integers")) {

                                        total += num.doubleValue();
                                        number++;
                                        ratingsList.add(num);
                                    }
                                }
                            }

                            // Without any ratings the average is set to 0.0; the double division
                            // would otherwise give NaN.
                            Double average = number == 0 ? 0.0 : total / number;
                            // update() needs wavers/{profileId} to exist, and it fails when the
                            // document is missing; the success callback does nothing.
                            FirebaseFirestore.getInstance().collection("wavers")
                                    .document(profileId)
                                    .update("averageRating", average, "ratings_received", ratingsList)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                        }
                                    });

                        }
                    }
                });

    }

    /**
     * Fetches the current FCM token and returns silently if the fetch fails. It stores the token
     * under "token" in "user_token" prefs and under "user_token" in "EveryWaver" prefs. It then
     * merges the token, account type and email into the user's document.
     */
    private void refreshToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();

            SharedPreferences prefs = getSharedPreferences("EveryWaver", MODE_PRIVATE);

            SharedPreferences.Editor tokenEditor = getSharedPreferences("user_token", MODE_PRIVATE).edit();
            tokenEditor.putString("token", token).apply();
            prefs.edit().putString("user_token", token).apply();

            Map<String, Object> tokenItems = new HashMap<>();
            tokenItems.put("token", token);
            // Uses "free" when no account type has been stored locally.
            tokenItems.put("accountType", prefs.getString("account_type", "free"));


            try {
                // With no signed-in user, getCurrentUser() is null and the resulting exception is
                // caught, so only the local copies are saved.
                String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                tokenItems.put("email", FirebaseAuth.getInstance().getCurrentUser().getEmail());
                if (!uid.isEmpty()) {
                    // SetOptions.merge keeps the document's other fields and creates the document
                    // if it doesn't exist.
                    FirebaseFirestore.getInstance().collection("wavers").document(uid)
                            .set(tokenItems, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                }
                            });


                }
            } catch (NullPointerException ignored) {
            }


        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUESTCODE: {
                for (int grantResult : grantResults) {
                }
                break;
            }
        }
        // Calling super lets FragmentActivity route results of requests that fragments started.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after onResume has finished, so isPaused clears only once resumption
        // is complete.
        isPaused = false;

    }

    // Menu icons are inflated just as they were with actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        // Tints every menu item that has an icon; items without one are skipped.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            //for apply a custom tint color to menuMain items
            Drawable drawable = mi.getIcon();
            if (drawable != null) {
                mi.setIcon(applyTint(drawable));
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly, whatever tab is showing, instead of using the default back
        // handling.
        finish();
    }

    // This method is to dynamically apply the custom color to menuMain items
    Drawable applyTint(Drawable drawable) {
        // Changes the drawable passed in and returns that same instance.
        int color = getResources().getColor(R.color.appIconColor);
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result on to the fragments
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * @return true if we should use custom menu
     */
    public boolean useTabletMenu() {
        // Reads a boolean resource, so its value can differ by device configuration through
        // resource qualifiers.
        return getResources().getBoolean(R.bool.isWideTablet);
    }
}
