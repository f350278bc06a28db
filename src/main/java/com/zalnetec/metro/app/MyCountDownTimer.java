/*
 * Keeps one shared three-minute countdown that ticks once per second and reports to a single
 * static listener. getInstance creates the instance on first use and swaps in the caller's
 * listener each time. startTimer starts the countdown only when it is not already running, but
 * calls started() in both cases. onTick keeps restTime up to date, onFinish clears isCounting, and
 * resetTimer cancels a running countdown and restores restTime to INIT_VALUE.
 */
package com.zalnetec.metro.app;

import android.os.CountDownTimer;

public class MyCountDownTimer extends CountDownTimer{
	private static TimerListener listener;
	/**
	 * 1000 * 60 * 3 = 180000 ms, three minutes.
	 */
	public final static long INIT_VALUE = 1000 * 60 * 3;
	public  long restTime = INIT_VALUE;
	public boolean isFinished = true;
	public boolean isCounting = false;
	private static MyCountDownTimer myCountDownTimer;
	private MyCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		myCountDownTimer = this;
	}
	public static synchronized MyCountDownTimer getInstance(TimerListener timerListener){
		if(myCountDownTimer == null){	
			myCountDownTimer = new MyCountDownTimer(INIT_VALUE, 1000 * 1);
		}
		// The listener is replaced on every call, even when the instance already exists, so only
		// the most recent caller gets callbacks.
		listener = timerListener;
		return myCountDownTimer;
	}
	public boolean isCounting(){
		return isCounting;
	}
	public long getRestTime(){
		return restTime;
	}
	public interface TimerListener {
		public void progress(long millisUntilFinished);

		public void finished();

		public void started();
	}
	public void clearListener(){
		listener = null;
	}
	public void startTimer() {
		if (!isCounting) {
			myCountDownTimer.start();
			isCounting = true;
			isFinished = false;
			if (listener != null) {
				listener.started();
			}
		}else{
			if (listener != null) {
				listener.started();
			}
		}
	}
	public void resetTimer() {
		if (isCounting) {
			myCountDownTimer.cancel();
			isCounting = false;
			isFinished = true;
		}
		// restTime is restored even when the countdown was not running.
		restTime = INIT_VALUE;
	}
	@Override
	public void onFinish() {
		isFinished = true;
		isCounting = false;
		if (listener != null) {
			listener.finished();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		restTime = millisUntilFinished;
		if (listener != null) {
			listener.progress(restTime);
		}
	}
}
