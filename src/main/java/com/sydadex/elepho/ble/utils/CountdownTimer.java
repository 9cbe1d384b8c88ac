/*
 * Stores a length and a tick interval. Each start() cancels any running timer and builds a new
 * framework timer from the stored values, so createTimer() takes effect at the next start(). Both
 * callbacks run on the looper of the thread that called start().
 */
package com.sydadex.elepho.ble.utils;

import android.os.CountDownTimer;

/**
 * A countdown whose length can be changed between runs. The framework timer is made at start(),
 * on the calling thread's looper.
 */
public abstract class CountdownTimer {

    private long millisInFuture;
    private long countDownInterval;
    private CountDownTimer timer;

    /**
     * Nothing runs until start() is called.
     */
    public CountdownTimer(long millisInFuture, long countDownInterval) {
        createTimer(millisInFuture, countDownInterval);
    }

    public abstract void onFinish();

    public abstract void onTick(long millisUntilFinished);

    public void createTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public synchronized void start() {
        // Cancelling first means at most one timer runs, so restart() has the same effect as
        // start().
        stop();
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountdownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                CountdownTimer.this.onFinish();
            }
        }.start();
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void restart() {
        stop();
        start();
    }
}
