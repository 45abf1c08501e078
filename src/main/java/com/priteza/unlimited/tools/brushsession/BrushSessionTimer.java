/*
 * Runs a single shared countdown for one part of a brush session, adding to elapsed-time counters
 * held in static fields and sending each tick and the finish to one static listener. initInstance
 * builds a new timer when the requested part or its length differs from the current one,
 * cancelling the old timer first. Part lengths are read from App through getTimeForPart.
 * startTimer marks the session active in App and starts whatever getInstance returns. On finish
 * the per-part counter is cleared and App.currentStep moves from 3 to 4.
 */
package com.priteza.unlimited.tools.brushsession;

import android.os.CountDownTimer;

import com.priteza.unlimited.main.App;

public class BrushSessionTimer extends CountDownTimer {

    public static BrushSessionTimer instance;
    public static BrushSessionListener mBrushSessionListener;

    /**
     * Grows by 1000 on every tick whatever the interval, so three ticks give 3000; resetTimer sets
     * it back to zero.
     */
    public static long elapsedSeconds = 0;
    public static int currentPart = 0;

    public static int part1length = 0;
    public static int part2length = 0;
    public static int part3length = 0;
    public static int entireLength = 0;

    /**
     * Grows alongside elapsedSeconds but returns to zero only in onFinish, not in resetTimer.
     */
    public static long elapsedSecondsForPart = 0;
    private static long instanceLength = 0;

    private BrushSessionTimer(long millisInFuture, long countDownInterval, int currentPart,
                              BrushSessionListener brushSessionListener) {
        super(millisInFuture, countDownInterval);
    }

    public static BrushSessionTimer initInstance(long millisInFuture, long countDownInterval,
                                                 int part,
                                                 BrushSessionListener brushSessionListener) {
        // A new timer is built when the part or its length changes (a new step or a new
        // session); a call for the current part and length returns that timer unchanged.
        if (instance == null || currentPart != part || instanceLength != getTimeForPart(part)) {
            // Cancelling first stops the old countdown from still sending ticks into the shared
            // counters and listener.
            if (instance != null) instance.cancel();
            currentPart = part;
            instanceLength = getTimeForPart(currentPart);
            instance = new BrushSessionTimer(instanceLength, countDownInterval,
                    currentPart, brushSessionListener);
            // The listener is stored only when a new timer is built; a repeat call for the same
            // part with another listener keeps the old one, so setmBrushSessionListener is the way
            // to swap it.
            mBrushSessionListener = brushSessionListener;
        }
        return instance;
    }

    public static BrushSessionTimer getInstance() throws Exception {
        if (instance == null) {
            // Uses a one-second interval and the stored listener; if none was ever set, the first
            // tick or the finish throws a NullPointerException.
            instance = new BrushSessionTimer(getTimeForPart(currentPart), 1000L,
                    currentPart, getBrushSessionListener());
        }
        return instance;
    }

    public static void resetTimer(){
        // Keeps the instance and elapsedSecondsForPart.
        if (instance != null) instance.cancel();
        elapsedSeconds = 0;
    }

    public static void setmBrushSessionListener(BrushSessionListener mBrushSessionListener) {
        BrushSessionTimer.mBrushSessionListener = mBrushSessionListener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        elapsedSeconds = elapsedSeconds + 1000L;
        elapsedSecondsForPart = elapsedSecondsForPart + 1000L;
        mBrushSessionListener.onTimerTick();
    }

    @Override
    public void onFinish() {
        // The listener runs before elapsedSecondsForPart is cleared, so it can still read the
        // finished part's total.
        mBrushSessionListener.onTimerComplete();
        elapsedSecondsForPart = 0;
        // Only step 3 advances, to 4; finishing at any other step leaves App.currentStep
        // unchanged.
        if (App.currentStep == 3)
            App.currentStep++;
    }

    public static long getTimeForPart(int part) {
        switch (part) {
            // Part 0 is handled like part 1. The App lengths are multiplied by 1000, so a length
            // of 30 gives 30000, while the default case returns App.entireLength as stored.
            case 1: case 0:
                return App.part1length*1000;
            case 2:
                return App.part2length*1000;
            case 3:
                return App.part3length*1000;
            default:
                return App.entireLength;
        }
    }

    public void startTimer() {
        App.brushSessionActive = true;
        try {
            // Starts the shared instance, which may be a different object from this one;
            // brushSessionActive is already true and stays true even if this throws.
            getInstance().start();
        } catch (Exception e) {
        }
    }

    public void stopTimer(){
        // Cancels only this object, leaving the static counters and the instance field as they
        // are.
        this.cancel();
    }

    public static void setPart1length(int part1length) {
        BrushSessionTimer.part1length = part1length;
    }

    public static void setPart2length(int part2length) {
        BrushSessionTimer.part2length = part2length;
    }

    public static void setPart3length(int part3length) {
        BrushSessionTimer.part3length = part3length;
    }

    public static void setEntireLength(int entireLength) {
        BrushSessionTimer.entireLength = entireLength;
    }

    public static long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public static void setElapsedSeconds(long elapsedSeconds) {
        BrushSessionTimer.elapsedSeconds = elapsedSeconds;
    }

    public static BrushSessionListener getBrushSessionListener() {
        return mBrushSessionListener;
    }

    public interface BrushSessionListener {
        public void onTimerTick();

        public void onTimerComplete();
    }
}
