/*
 * Runs a three-step timed brushing session and keeps its screen in step with state held in static
 * App fields and the BrushSessionTimer singleton. A length dialog sets the three part lengths and
 * the total. Each press of the start button advances App.currentStep, stores the start time in
 * shared preferences, schedules a reminder alarm and starts the timer for that part with this
 * fragment as listener. Timer ticks update the progress bar and clock, and timer completion moves
 * the view to a paused step or to the finished session. Because the state is static, onCreateView
 * rebuilds the view from it, and the final press saves a Firestore event.
 */
package com.priteza.unlimited.tools.brushsession;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.BaseFragment;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Event;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Acts as the timer's listener, so onTimerTick and onTimerComplete drive the view while a part
 * runs. Every view field used there is bound in onCreateView.
 */
public class BrushSessionFragment extends BaseFragment implements BrushSessionTimer.BrushSessionListener {
    RelativeLayout thisLayout;
    ProgressBar progressBar;
    Button btnStartSession;
    Animation brushingAnimation, myFadeInAnimation;
    ImageView brush;

    TextView tvMessage, tvDuration, tvActiveStep;

    /**
     * Chosen total length in minutes (5, 15, 30 or 60). It is copied into
     * App.sessionLengthMinutes, which the saved event's description reads.
     */
    int sessionLengthMinutes;
    long UpdateTime = 0L;
    Context context;
    /**
     * Only touched by runnable, which splits Seconds into whole minutes and a remainder.
     */
    int Seconds, Minutes, MilliSeconds;
    Handler handler;
    Boolean fromInterstitial = false;
    /**
     * Brushed time in seconds at the end of the last finished part. setProgressiveTime sets it and
     * convertSecondsToTime formats it; it stays 0 until a part has run out.
     */
    int progressiveTime = 0;
    BrushSessionTimer brushSessionTimer;
    /**
     * Set to this fragment in onCreate.
     */
    BrushSessionTimer.BrushSessionListener brushSessionListener;

    /**
     * Both run for 1200 ms and keep their end state. fadeOut also waits 4200 ms plus fadeIn's
     * start offset before it begins.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    protected AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

    /**
     * generateMessageText picks one at random when App.currentStep is 0, that is, before the first
     * part starts.
     */
    String[] step1Hints = {"Let's start off with a hard brush. Press start when you're ready!",
            "First things first, hard brush. Tap start when you're ready!",
            "Let's start this brush session off with a hard brush or comb. Start when you got it.",
            "Time to put in work! Go get your hard brush and let me know when you're ready.",
            "Time to get that hard brush moving! Tap start when you got it.",
            "Comb or hard brush. The choice is yours. Tap start when you've made it."};

    /**
     * Used when App.currentStep is 1, after the hard brush part has ended.
     */
    String[] step2Hints = {"Nice work. Let's pick up a medium brush for this next part.",
            "Trust the process. Next step requires a medium brush. Press resume when you got it.",
            "Looking good. Now let's get that pattern defined. Grab a medium brush and resume brushing when you're ready to resume",
            "Let's keep it going. Get your medium brush and resume when you're ready!",
            "Not too bad. Time to put some work in with a medium brush."};

    /**
     * Used when App.currentStep is 2, before the last part.
     */
    String[] step3Hints = {"Almost done, let's finish off with a soft brush or plastic bag!",
            "You're about to be spinnin! Get your soft brush and let's finish this off right!",
            "We about to be dippin on em. Soft brush or baggie for this final stretch",
            "You're on your way to becoming an elite waver. Now let's lay those curls down with a soft brush",
            "Let's drown these fools. Soft brush or plastic bag to finish this brush session!"};
    /**
     * generateTipText picks one entry at random each time a part starts or a running session is
     * shown again.
     */
    String[] brushingTips = {"Remember to use a mirror while brushing if possible.",
            "Make sure you're hitting the right angles",
            "Waving is a lifestyle",
            "Don't forget to rag up after this or else you might lose progress",
            "Compress your hair at least once a day to reach full wave potential",
            "Adding too much product to your hair is a no-no. Keep it light.",
            "Always remember to brush in the direction of your pattern.",
            "A fork occurs when you don't consistently hit your angles. Be precise.",
            "The average brush session is about 30 minutes in length.",
            "Silky rag or Poly rag, the choice is yours. Just rag up.",
            "If youre in the middle of a heavy wolf you might want to double compress after this",
            "Waves are simply laid down curls.",
            "Follow @brushcrew on Facebook and Instagram for more tips",
            "Combing your waves can be very beneficial if you're deep into a wolf",
            "Make sure to pull down the tail of your durag for a tight fit",
            "You ever wonder what your waves would look like if you wore a durag for a month straight?",
            "Goat Drip Butter is said to be the best product for building elite waves...",
            "NEVER go to sleep without a durag on. You'll lose major progress",
            "Building flawless waves is all about consistency. Keep that brush moving",
            "Be patient. It could take anywhere from 6 to 12 months to become an elite waver!",
            "Ihe curlier your hair is naturally, the faster you can get waves. What's your hair texture?",
            "The key to getting waves is brushing and compressing. Nothing else.",
            "Keep a brush in your car at all times. Quick sessions at stoplights is added progress!",
            "Use pomades on low cuts / starting a wolf but switch over to oils after about 2 months wolfing",
            "Swapping out your brush for a plastic bab at the end of a brush session can really lay your hair down. Try it out",
            "Use a hard brush as often as possible if it doesn't irritate your scalp",
            "The more you brush, the better your waves will get. Keep pushing.",
            "If you wear your durag in public, always be prepared to get wave checked",
            "The most popular wave patters are 360, 540 and 740. What's yours?",
            "Applying a wash and style to your waves once or twice a week can really push your progress forward",
            "The lowest you should cut your hair is a 1.5 guard. Any lower and you can potentially cut out your waves",
            "Wolfing is simply the process of growing out your hair for an extended period of time to improve your wave connections",
            "When getting a cut, ALWAYS let your barber know that you're waving and to not cut too low",
            "Try using a biotin supplement to keep your hair healthy. Healthy hair = Healthy waves",
            "The most popular wavers on the internet are 360Jeezy, Poppy Blasted and Sir Cruse. Will you be next?",
            "If you hate tying up a durag, maybe try using a tsurag",
            "If you exit the app now, your brush session still continues. Keep it moving",
            "Have you tried the Flawless Connections method? Google it if you not",
            "Getting waves is a PROCESS. Many quit before it's over. But not you.",
            "Brushing your hair should be a habit. Not a task.",
            "Check out the Stories section of the app to see the latest news from brushcrew.example",
            "Do you have what it takes to make the top rated section? Post your best wave photo to find out!",
            "Get the most out of EveryWaver by upgrading to Pro. The best value plan out of all of our subscription options!",
            "Do you love EveryWaver? If so, share our app with your friends, facebook groups, or leave a review!",
            "Did you know that the Studio section of the app let's you add cool waver stickers to your photos? Try it out!",
            "Want some merch? Check out the shop section of the app and get you a wave pattern tee!",
            "Are you wolfing right now? If so, you should be using the Wolf Tracker feature!",
            "You can change the look of the brush on this screen by tapping on it"};
    /**
     * Stays null until loadAd's callback delivers an ad, so showInterstitial does nothing before
     * then.
     */
    private InterstitialAd interstitial;

    /**
     * Each run splits Seconds into Minutes and the remaining seconds, and takes the sub-second
     * part of UpdateTime. It then posts itself on handler again one second later, so once posted
     * it keeps repeating until it is removed from the handler.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Minutes = Seconds / 60;
            Seconds = Seconds % 60;
            MilliSeconds = (int) (UpdateTime % 1000);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for calls that do not go through getContext(): the Glide load, the preference read
        // in setProgressiveTime, the tween load and the end-session dialog.
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the stop and customize items appear.
        setHasOptionsMenu(true);
        getLifecycleActivity().setTitle("Brush Session");

        brushSessionListener = this;

        fadeIn.setDuration(1200);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(1200);
        fadeOut.setFillAfter(true);
        // fadeIn's start offset is not set here, so it keeps the animation default of 0, and
        // fadeOut starts 4200 ms after it is started.
        fadeOut.setStartOffset(4200 + fadeIn.getStartOffset());

        // Its timing comes from the resource. setActiveLabel runs it on the label and the clock
        // while the session is paused.
        myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.tween);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_brush_session, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new ad is requested every time the view is created, so one can be ready for the next
        // start press.
        loadAd();

        thisLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_brush_session, container, false);
        setHasOptionsMenu(true);

        // Created on the main thread here, so it posts to the main looper; only runnable uses it.
        handler = new Handler();

        brushingAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.sweep);
        // Repeats until cleared, so every path that stops brushing calls brush.clearAnimation().
        brushingAnimation.setRepeatCount(Animation.INFINITE);

        brush = thisLayout.findViewById(R.id.ivBrush);
        tvMessage = thisLayout.findViewById(R.id.tvMessage);
        btnStartSession = thisLayout.findViewById(R.id.button);
        progressBar = thisLayout.findViewById(R.id.pbProgress);
        tvDuration = thisLayout.findViewById(R.id.tvDuration);
        tvDuration.setTypeface(App.digitalFont);

        tvActiveStep = thisLayout.findViewById(R.id.tvStepDescription);

        // Tapping the brush image opens the brush chooser, the same as the menu item does.
        brush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customizeBrush();
            }
        });

        btnStartSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every press, including the final save press. The ad only shows for
                // account level 0 and only once one has loaded.
                showInterstitial();

                tvActiveStep.setVisibility(View.VISIBLE);
                // Steps run from 1 to 3. With currentStep 0 a press starts part 1, with 1 it
                // starts part 2, and with 2 it starts part 3. After part 3 ends,
                // brushSessionComplete is set, so the next press takes the else branch.
                if (!App.brushSessionComplete && App.currentStep < 4) {
                    App.currentStep++;
                    SharedPreferences prefs = getContext().getSharedPreferences(
                            "EveryWaver", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // Wall-clock start of this part. checkTime and setProgressiveTime compare the
                    // current time against it to tell whether the part has run out, even after the
                    // app was away.
                    prefsEditor.putLong("brush_start", DateTime.now().getMillis());
                    prefsEditor.apply();

                    // The alarm fires once this part's time has passed from now, so a reminder
                    // appears while the app is in the background. The delay is narrowed to int.
                    scheduleNotification(getNotification("Open EveryWaver to continue"), (int) BrushSessionTimer.getTimeForPart(App.currentStep));
                    btnStartSession.setText(R.string.brushing);
                    btnStartSession.setEnabled(false);
                    brush.startAnimation(brushingAnimation);
                    // Timer for the new step, ticking every 1000 ms. The listener is also set
                    // through the static setter so that the ticks reach this fragment.
                    brushSessionTimer = BrushSessionTimer.initInstance(BrushSessionTimer.getTimeForPart(App.currentStep), 1000L, App.currentStep, BrushSessionFragment.this);
                    BrushSessionTimer.setmBrushSessionListener(BrushSessionFragment.this);
                    brushSessionTimer.startTimer();
                    // Starting fadeIn replaces fadeOut on tvMessage, because a view holds one
                    // animation, so the new tip fades in over 1200 ms.
                    tvMessage.startAnimation(fadeOut);
                    tvMessage.setText(generateTipText());
                    tvMessage.startAnimation(fadeIn);
                    App.brushSessionPaused = false;

                    setActiveLabel(true);
                }else{
                    // Reached once the session is complete or the step count has reached 4. The
                    // session is stored in Firestore, the static state is reset and the host
                    // activity closes.
                    saveBrushSessionEvent();
                    App.clearBrushSessionData();
                    getLifecycleActivity().finish();
                }

            }
        });

        SharedPreferences prefs = parentActivity.getSharedPreferences(
                "EveryWaver", Context.MODE_PRIVATE);
        // An empty string means no custom brush was chosen, so the layout's own image stays.
        String myBrushUrl = prefs.getString("brush", "");
        if (!myBrushUrl.isEmpty()) {
            // thumbnail(0.1f) shows a tenth-size version first while the full image loads.
            Glide.with(context)
                    .load(myBrushUrl)
                    .thumbnail(0.1f)
                    .into(brush);
        }

        // The view state is rebuilt from the static App flags, because the session outlives this
        // fragment. A running session that is not paused is shown brushing.
        if (App.brushSessionActive && !App.brushSessionPaused) {
            setViewFromActiveBrushSession();
        } else {
            // entireLength 0 means no length has been chosen yet, so the length dialog opens.
            // Inactive but paused past step 0 is the finished state that is waiting to be saved.
            // Active and paused is the state between parts.
            if (App.entireLength == 0)
                displaySessionSelection();
            else if (!App.brushSessionActive && App.brushSessionPaused && App.currentStep > 0)
                setSessionCompleteView();
            else if (App.brushSessionActive && App.brushSessionPaused)
                setViewFromActiveBrushSession();
            else {
                // Any other combination, such as inactive and not paused, starts over with the
                // length dialog.
                displaySessionSelection();
            }
        }

        // Shown until the user accepts it once, which stores brush_message as true.
        if (!Boolean.valueOf(prefs.getBoolean("brush_message", false)))
            showWhatsNewDialog();

        return thisLayout;
    }

    /**
     * Called on every tick. When the stored start time is at least this part's time in the past,
     * the part counts as over if the timer's elapsedSeconds has reached the running total of the
     * part lengths for that step. The timer is then cancelled and the view is paused. Example: in
     * a 15-minute session at step 2 the bound is part1length + part2length = 420 + 300 = 720.
     */
    public void checkTime() {
        try {
            //check if time has progressed
            SharedPreferences prefs;
            // A NullPointerException here, for instance when the fragment has no activity, is
            // caught below and the check is skipped for this tick.
            prefs = getLifecycleActivity().
                    getApplicationContext().getSharedPreferences(
                    "EveryWaver", Context.MODE_PRIVATE);
            long brush_start = prefs.getLong("brush_start", 0);
            if (DateTime.now().getMillis() - brush_start >= BrushSessionTimer.getTimeForPart(App.currentStep)) {
                if (App.currentStep == 1 && BrushSessionTimer.elapsedSeconds >= App.part1length) {
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }
                if (App.currentStep == 2 && BrushSessionTimer.elapsedSeconds >= App.part1length + App.part2length) {
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }
                if (App.currentStep == 3 && BrushSessionTimer.elapsedSeconds >= App.part1length + App.part2length + App.part3length) {
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }
                // From step 4 on, the timer is cancelled without checking the elapsed time.
                if (App.currentStep >= 4) {
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Decides from the stored start time whether the current part has run out. If it has,
     * progressiveTime becomes the total of the finished parts in seconds, the timer's elapsed
     * value is overwritten with that total in milliseconds, and the session is marked paused;
     * otherwise it is marked running. Example: a 30-minute session at step 2 gives 900 + 480 =
     * 1380 s and setElapsedSeconds(1380000). A missing start time reads as 0, so the part counts
     * as run out.
     */
    public void setProgressiveTime() {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(
                "EveryWaver", Context.MODE_PRIVATE);
        long brush_start = prefs.getLong("brush_start", 0);
        if (DateTime.now().getMillis() - brush_start >= BrushSessionTimer.getTimeForPart(App.currentStep)) {
            //session is paused
            if (App.currentStep == 1 && BrushSessionTimer.elapsedSeconds >= App.part1length)
                progressiveTime = App.part1length;
            if (App.currentStep == 2 && BrushSessionTimer.elapsedSeconds >= App.part1length + App.part2length)
                progressiveTime = App.part1length + App.part2length;
            if (App.currentStep == 3 && BrushSessionTimer.elapsedSeconds >= App.part1length + App.part2length + App.part3length)
                progressiveTime = App.part1length + App.part2length + App.part3length;
            if (App.currentStep >= 4)
                progressiveTime = App.part1length + App.part2length + App.part3length;

            // If the elapsed check for the step failed, progressiveTime keeps its earlier value,
            // and that value is still written to the timer.
            BrushSessionTimer.setElapsedSeconds(progressiveTime * 1000);
            App.brushSessionPaused = true;
            setActiveLabel(false);
        } else {
            App.brushSessionPaused = false;
            setActiveLabel(true);
        }
    }

    /**
     * Shows the finished-session screen when the fragment is rebuilt after the last part. Each
     * call adds 7 to MainActivity.sessionPoints and marks the session inactive. setProgressiveTime
     * fixes the shown total before setViewInPausedState fills in the rest.
     */
    public void setSessionCompleteView() {
        MainActivity.sessionPoints += 7;
        tvDuration.setVisibility(View.VISIBLE);
        btnStartSession.setText("SAVE PROGRESS");
        setProgressiveTime();
        btnStartSession.setEnabled(true);
        App.brushSessionActive = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        tvMessage.setText("Brush Session complete");
        brush.clearAnimation();
        setViewInPausedState();
    }

    /**
     * Opens the brush chooser with FLAG_ACTIVITY_NO_HISTORY and closes the host activity. The
     * session survives in the static App state, so the screen can be rebuilt from it when it is
     * reopened.
     */
    public void customizeBrush(){
        Intent intent = new Intent(getLifecycleActivity(),
                CustomizeBrushActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        getLifecycleActivity().startActivityForResult(intent, 9000);
        getLifecycleActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isInBackground is read by setStepCompleteView and playSessionCompleteSound to choose
        // which context plays the sound.
        App.isInBackground = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setMessageText() {
        tvMessage.setText(generateMessageText());
    }

    /**
     * Picks a random hint for the next step. currentStep + 1 selects the array, so currentStep 0
     * gives a step 1 hint. With currentStep 3 or more no case matches and the text is empty.
     */
    private String generateMessageText() {
        String text = "";
        Random rn = new Random();
        switch (App.currentStep + 1) {
            case 1:
                int rand = rn.nextInt(step1Hints.length);
                text = step1Hints[rand];
                break;
            case 2:
                rand = rn.nextInt(step2Hints.length);
                text = step2Hints[rand];
                break;
            case 3:
                rand = rn.nextInt(step3Hints.length);
                text = step3Hints[rand];
                break;
        }
        return text;
    }

    /**
     * Sets the status line under the timer. While brushing, it shows the active icon and names the
     * brush and this part's length in whole minutes; for example, 420 s gives "Hard brush for 7
     * minutes". The singular form is used only when the part is exactly 60 s. While paused, the
     * icon and clock pulse with myFadeInAnimation.
     */
    private void setActiveLabel(Boolean isBrushing) {
        tvActiveStep.setVisibility(View.VISIBLE);
        String message = "Brush session will be saved to your journey";
        if (isBrushing) {
            // getContext() is null when the fragment is detached, so the icon change is skipped
            // then.
            if (getContext() != null) {
                Drawable img = getContext().getResources().getDrawable(R.drawable.brush_active);
                tvActiveStep.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            }
            switch (App.currentStep) {
                case 1:
                    message = "Hard brush for " + String.valueOf(App.part1length / 60) + " minutes";
                    break;
                case 2:
                    String part2Unit = " minutes";
                    if (App.part2length == 60)
                        part2Unit = " minute";
                    message = "Medium brush for " + String.valueOf(App.part2length / 60) + part2Unit;
                    break;
                case 3:
                    String part3Unit = " minutes";
                    if (App.part3length == 60)
                        part3Unit = " minute";
                    message = "Soft brush for " + String.valueOf(App.part3length / 60) + part3Unit;
                    break;
                // Step 4 keeps the default save message and shows the total brushed time with the
                // done icon.
                case 4:
                    if (getContext() != null) {
                        tvDuration.setText(convertSecondsToTime(progressiveTime));
                        Drawable doneIcon = getContext().getResources().getDrawable(R.drawable.brush_done_check);
                        tvActiveStep.setCompoundDrawablesWithIntrinsicBounds(doneIcon, null, null, null);
                    }
                    break;
                default:
                    message = "";
                    break;
            }
            // Stops any pulsing left over from the paused state.
            tvActiveStep.clearAnimation();
            tvDuration.clearAnimation();
        } else {
            if (getContext() != null) {
                Drawable img = requireActivity().getResources().getDrawable(R.drawable.brush_paused);
                tvActiveStep.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            }
            tvActiveStep.startAnimation(myFadeInAnimation);
            tvDuration.startAnimation(myFadeInAnimation);
            // Only steps 0 to 2 ask the user to resume. From step 3 on, the clock shows
            // progressiveTime instead and the default save message stays.
            if (App.brushSessionPaused && App.currentStep + 1 < 4)
                message = "Tap resume to continue brushing";
            else
                tvDuration.setText(convertSecondsToTime(progressiveTime));
        }
        tvActiveStep.setText(message);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the button, which stores the flag
     * that stops it from appearing again.
     */
    private void showWhatsNewDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Welcome to the new and improved Brush Session! You can now customize the look of your brush by tapping the brush icon, try it out!")
                .setCancelable(false)
                .setTitle("Brush Sessions just got better")
                .setPositiveButton("Let's go!",
                        (dialog, id) -> {
                            SharedPreferences prefs = getContext().getSharedPreferences(
                                    "EveryWaver", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("brush_message", true);
                            prefsEditor.apply();
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Formats whole seconds as m:ss, or as h:mm:ss from 60 minutes up. Examples: 65 gives 1:05 and
     * 0 gives 0:00. 3725 gives 62 minutes and 5 seconds, which is formatted as 1:02:05.
     */
    private static String convertSecondsToTime(int seconds) {
        String time = "";
        int secondPart = seconds % 60;
        int minutePart = seconds / 60;

        if (minutePart >= 60) {
            int hourPart = minutePart / 60;
            minutePart = minutePart % 60;
            String sec = "";
            if (minutePart < 10)
                sec = "0" + minutePart;
            else
                sec = String.valueOf(minutePart);
            time = hourPart + ":" + sec;
            if (secondPart < 10)
                time += ":0" + secondPart;
            else
                time += ":" + secondPart;
        } else {
            time = minutePart + ":";
            if (secondPart < 10)
                time += "0" + secondPart;
            else
                time += secondPart;
        }

        return time;
    }

    /**
     * Uniform random pick from brushingTips. The array must not be empty, or nextInt throws.
     */
    private String generateTipText() {
        String tipText = "";
        Random rn = new Random();
        int rand = rn.nextInt(brushingTips.length);
        tipText = brushingTips[rand];
        return tipText;
    }

    /**
     * Asks for the total length and splits it into three parts in minutes, then converts them to
     * seconds. Example: "15 Minutes" is 7, 5 and 3 minutes, so 420, 300 and 180 s, an entireLength
     * of 900 and a progress maximum of 900000. Cancel closes the host activity.
     */
    private void displaySessionSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("How long do you want to brush?");
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_selectable_list_item);
        arrayAdapter.add("5 Minutes");
        arrayAdapter.add("15 Minutes");
        arrayAdapter.add("30 Minutes");
        arrayAdapter.add("60 Minutes");
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLifecycleActivity().finish();
                    }
                });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the list position and matches the order in which the four items were
                // added.
                switch (which) {
                    case 0:
                        sessionLengthMinutes = 5;
                        App.part1length = 3;
                        App.part2length = 1;
                        App.part3length = 1;
                        break;
                    case 1:
                        sessionLengthMinutes = 15;
                        App.part1length = 7;
                        App.part2length = 5;
                        App.part3length = 3;
                        break;
                    case 2:
                        sessionLengthMinutes = 30;
                        App.part1length = 15;
                        App.part2length = 8;
                        App.part3length = 7;
                        break;
                    case 3:
                        sessionLengthMinutes = 60;
                        App.part1length = 30;
                        App.part2length = 20;
                        App.part3length = 10;
                        break;
                }

                // From here on the parts are in seconds; the timer and the progress bar get them
                // multiplied by 1000.
                App.part1length = App.part1length * 60;
                App.part2length = App.part2length * 60;
                App.part3length = App.part3length * 60;
                App.entireLength = App.part1length + App.part2length + App.part3length;
                App.sessionLengthMinutes = sessionLengthMinutes;
                // The timer is prepared for step 1 but not started here. The start button starts
                // it when it is pressed.
                brushSessionTimer = BrushSessionTimer.initInstance(App.part1length * 1000, 1000, 1, BrushSessionFragment.this); // This is Count start time for current step, count interval
                // The bar counts in milliseconds of the whole session, so its progress comes
                // straight from the timer's elapsed value.
                progressBar.setMax(App.entireLength * 1000);
                App.sessionLengthMinutes = sessionLengthMinutes;
                // currentStep is still 0 here, so a step 1 hint is shown.
                setMessageText();
                slideUpView(btnStartSession);
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once this is set, the sound methods fall back to MainActivity.context if the timer
        // finishes while the app is in the background.
        App.isInBackground = true;
    }

    /**
     * Runs when part 1 or part 2 ends. In the foreground, the sound and the label change use the
     * fragment context. In the background, they use MainActivity.context, and only if that
     * activity is not paused. setViewInPausedState runs in every case.
     */
    private void setStepCompleteView() {
        App.brushSessionPaused = true;
        slideUpView(btnStartSession);
        btnStartSession.setEnabled(true);
        if (getContext() != null && !App.isInBackground) {
            App.playStepCompleteSound(getContext());
            brush.clearAnimation();
            btnStartSession.setText("RESUME BRUSHING");
            setActiveLabel(false);
        } else {
            if (MainActivity.context != null && !MainActivity.isPaused) {
                App.playStepCompleteSound(MainActivity.context);
                brush.clearAnimation();
                btnStartSession.setText("RESUME BRUSHING");
                setActiveLabel(false);
            }
        }
        setViewInPausedState();
    }

    /**
     * Schedules one broadcast to MyNotificationPublisher after delay ms of elapsed real time and
     * wakes the device if needed. Request code 0 with FLAG_UPDATE_CURRENT reuses the same
     * PendingIntent, so each new part's alarm replaces the previous one.
     */
    private void scheduleNotification(Notification notification, int delay) {

        Intent notificationIntent = new Intent(getLifecycleActivity(), MyNotificationPublisher.class);
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * The second setContentText call replaces the first, so content is the text that shows. The
     * channel id is given both to the builder constructor and to setChannelId.
     */
    private Notification getNotification(String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "everywaver");
        builder.setContentTitle("Brush Session");
        builder.setContentText("Open EveryWaver to continue");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setAutoCancel(true);
        builder.setChannelId("everywaver");
        return builder.build();
    }

    /**
     * Uses the fragment context while in the foreground. Otherwise it falls back to
     * MainActivity.context, and only when that activity is not paused, so no sound plays if
     * neither condition holds.
     */
    public void playSessionCompleteSound() {
        if (getContext() != null && !App.isInBackground) {
            App.playSessionCompleteSound(getContext());
        } else {
            if (MainActivity.context != null && !MainActivity.isPaused) {
                App.playSessionCompleteSound(MainActivity.context);
            }
        }
    }
    /**
     * Stores a finished session in the Firestore events collection. The time of day comes from the
     * hour: 0 to 11 is Morning, 12 to 15 is Afternoon and 16 to 23 is Night, so 14:30 gives
     * Afternoon. The description is the chosen length, for example "30 Minutes", and date is the
     * current time in epoch milliseconds.
     */
    private void saveBrushSessionEvent() {
        Calendar calendar = Calendar.getInstance();
        int currentHour24hr = calendar.get(Calendar.HOUR_OF_DAY);
        String timeOfDay = "";
        if (currentHour24hr >= 0 && currentHour24hr < 12) {
            timeOfDay = "Morning";
        } else if (currentHour24hr >= 12 && currentHour24hr < 16) {
            timeOfDay = "Afternoon";
        } else if (currentHour24hr >= 16 && currentHour24hr < 24) {
            timeOfDay = "Night";
        }
        // getCurrentUser() must be non-null, so saving needs a signed-in user. The Event's last
        // argument is not copied into the stored map.
        Event newEvent = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(), "brush_session", String.valueOf(App.sessionLengthMinutes) + " Minutes", Long.valueOf(System.currentTimeMillis()), timeOfDay, "");
        //save the brush session event in firebase
        Map<String, Object> brushSessionEvent = new HashMap<>();
        brushSessionEvent.put("userid", newEvent.getUserId());
        brushSessionEvent.put("type", newEvent.getType());
        brushSessionEvent.put("description", newEvent.getDescription());
        brushSessionEvent.put("date", newEvent.getDate());
        brushSessionEvent.put("timeofday", newEvent.getTimeofday());
        // add() creates a document with a generated id; the success listener does nothing.
        FirebaseFirestore.getInstance().collection("events").add(brushSessionEvent).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentReference) {
            }
        });
    }

    /**
     * Makes the view visible and slides it up over 1000 ms from one view height below its place,
     * keeping the end position. If the view has not been laid out yet, its height is 0 and it
     * simply appears.
     */
    public void slideUpView(View holder) {
        holder.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, holder.getHeight(), 0);
        animate.setDuration(1000);
        animate.setFillAfter(true);
        holder.startAnimation(animate);
    }

    /**
     * Shows the paused screen for the current step and marks the session paused. Step 0 shows
     * START. Steps 1 and 2 show RESUME BRUSHING with the next hint. Step 3 and later show SAVE
     * PROGRESS and the final time, and mark the session inactive.
     */
    private void setViewInPausedState() {
        btnStartSession.setEnabled(true);
        brush.clearAnimation();
        App.brushSessionPaused = true;

        if (App.currentStep == 0)
        {
            btnStartSession.setText("START");
            setMessageText();
            progressBar.setMax(App.entireLength * 1000);
            // The bar takes the timer's elapsed value directly, in the same millisecond unit as
            // its maximum.
            progressBar.setProgress((int) BrushSessionTimer.elapsedSeconds);
            setActiveLabel(false);
        }

        else if (App.currentStep + 1 <= 3) {
            btnStartSession.setText("RESUME BRUSHING");
            slideUpView(btnStartSession);
            setMessageText();
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedSeconds);
            setActiveLabel(false);
        } else {
            btnStartSession.setText("SAVE PROGRESS");
            // Fills progressiveTime and the timer's elapsed value before the bar and the label
            // read them.
            setProgressiveTime();
            tvDuration.setVisibility(View.VISIBLE);
            slideUpView(btnStartSession);
            btnStartSession.setEnabled(true);
            App.brushSessionActive = false;
            tvMessage.setText("Brush Session Complete");
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedSeconds);
            setActiveLabel(false);
        }
    }

    /**
     * Rebuilds the screen for a session that was running when the view was recreated.
     * setProgressiveTime first decides from the stored start time whether the current part has run
     * out. If it has, the paused screen is shown; otherwise the running timer is picked up and the
     * view is set to brushing.
     */
    public void setViewFromActiveBrushSession() {
        setProgressiveTime();

        if (App.brushSessionPaused) {
            setProgressiveTime();
            setViewInPausedState();
            // The elapsed value is in milliseconds here, so it is divided by 1000 before
            // formatting.
            tvDuration.setText(convertSecondsToTime((int) BrushSessionTimer.getElapsedSeconds() / 1000));
            setActiveLabel(false);
        }else {
            App.brushSessionPaused = false;
            btnStartSession.setText(R.string.brushing);
            btnStartSession.setEnabled(false);
            brush.startAnimation(brushingAnimation);
            try {
                // getInstance may throw when no timer exists. That exception is ignored, and
                // initInstance below supplies a timer.
                brushSessionTimer = BrushSessionTimer.getInstance();
                BrushSessionTimer.setmBrushSessionListener(this);
            } catch (Exception e) {
            }
            tvMessage.startAnimation(fadeOut);
            tvMessage.setText(generateTipText());
            tvMessage.startAnimation(fadeIn);

            btnStartSession.setEnabled(false);
            // The running timer of the current step is picked up again; a new one is built only
            // if none matches that part's time. The part lengths are copied to the timer in
            // milliseconds so it matches App.
            brushSessionTimer = BrushSessionTimer.initInstance(BrushSessionTimer.getTimeForPart(App.currentStep), 1000L, App.currentStep, BrushSessionFragment.this);
            // The App lengths are in seconds; the timer's copies are in milliseconds.
            BrushSessionTimer.setPart1length(App.part1length * 1000);
            BrushSessionTimer.setPart2length(App.part2length * 1000);
            BrushSessionTimer.setPart3length(App.part3length * 1000);
            BrushSessionTimer.setEntireLength(App.entireLength * 1000);
            BrushSessionTimer.setmBrushSessionListener(this);
            brush.startAnimation(brushingAnimation);
            btnStartSession.setText(R.string.brushing);
            slideUpView(btnStartSession);
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedSeconds);
            setActiveLabel(true);
            tvDuration.setText(convertSecondsToTime((int) BrushSessionTimer.getElapsedSeconds() / 1000));
        }
    }
    /**
     * Loads one interstitial asynchronously, and only a successful load stores it. The content
     * callbacks are empty, so showing or dismissing the ad does not change the session.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(requireContext(), getString(R.string.brush_session_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitial = ad;
                interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {

                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {

                    }
                });
            }

        });
    }

    /**
     * Shows the loaded ad only when account_value in preferences is 0. Any other level skips it,
     * and so does a null parentActivity.
     */
    public void showInterstitial() {
        if (parentActivity != null) {
            SharedPreferences prefs = parentActivity.getSharedPreferences(
                    "EveryWaver", Context.MODE_PRIVATE);
            int accountlevel = prefs.getInt("account_value", 0);
            if (accountlevel == 0) {
                if (interstitial != null) {
                    interstitial.show(getLifecycleActivity());
                }
            }
        }
    }

    /**
     * Called by the timer when a part ends. After part 3 (currentStep 3, so currentStep + 1 is 4)
     * the session is marked complete and the finish sound plays. After parts 1 and 2 the
     * step-complete view is shown.
     */
    @Override
    public void onTimerComplete() {
        btnStartSession.setEnabled(true);
        App.brushSessionPaused = true;
        if (App.currentStep + 1 >= 4) {
            App.brushSessionComplete = true;
            playSessionCompleteSound();
            setViewInPausedState();
        } else {
            setStepCompleteView();
        }
    }

    /**
     * Each tick first checks by wall-clock time whether the part has run out. It then moves the
     * bar by the elapsed milliseconds and shows them as whole seconds.
     */
    @Override
    public void onTimerTick() {
        checkTime();
        progressBar.setProgress((int) BrushSessionTimer.getElapsedSeconds());
        tvDuration.setText(convertSecondsToTime((int) BrushSessionTimer.getElapsedSeconds() / 1000));
    }

    /**
     * Returns true for the two handled items, so no other handler gets them.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.customize_brush:
                customizeBrush();
                return true;
            case R.id.menu_stop:
                showEndBrushSessionDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * Asks for confirmation before ending. END SESSION clears the static session data and closes
     * the host activity without saving an event; KEEP BRUSHING only closes the dialog.
     */
    private void showEndBrushSessionDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                       App.clearBrushSessionData();
                       getLifecycleActivity().finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        //No button clicked
                        break;
                }
            }
        };

        // Uses the context saved in onAttach.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Stop brushing?")
                .setMessage("This will end your current brush session and you will lose all progress")
                .setPositiveButton("END SESSION", dialogClickListener)
                .setNegativeButton("KEEP BRUSHING", dialogClickListener).show();
    }
}
