package com.belrero.gxetc.utils;

import android.os.CountDownTimer;

/**
 * 可暂停的倒计时. start() after pause() goes on with the time that was left; after cancel() or
 * onFinish() it runs the whole length again.
 */
public abstract class CountDownTimerPausable {

	private final long millisInFuture;
	private final long countDownInterval;
	private long millisRemaining;
	private CountDownTimer timer;

	public CountDownTimerPausable(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
		this.millisRemaining = millisInFuture;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	/**
	 * Does nothing while already running.
	 */
	public synchronized CountDownTimerPausable start() {
		if (timer == null) {
			timer = new CountDownTimer(millisRemaining, countDownInterval) {
				@Override
				public void onTick(long millisUntilFinished) {
					millisRemaining = millisUntilFinished;
					CountDownTimerPausable.this.onTick(millisUntilFinished);
				}

				@Override
				public void onFinish() {
					timer = null;
					millisRemaining = millisInFuture;
					CountDownTimerPausable.this.onFinish();
				}
			}.start();
		}
		return this;
	}

	/**
	 * Stops without onFinish and keeps the time left as of the last tick.
	 */
	public synchronized void pause() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Stops without onFinish.
	 */
	public synchronized void cancel() {
		pause();
		millisRemaining = millisInFuture;
	}
}
