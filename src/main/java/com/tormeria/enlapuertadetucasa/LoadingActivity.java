/*
 * Splash screen that spins a loading animation, then after one second opens the main screen and
 * finishes itself. The activity is itself the Runnable it posts to its own Handler.
 */
package com.tormeria.enlapuertadetucasa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class LoadingActivity extends Activity implements Runnable  {

	private View customSpinner;
	/**
	 * Created on the main thread, so run() executes there as well.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading);

		customSpinner = findViewById(R.id.spinner);
		final Animation customSpinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.spinner_animation);
		customSpinner.startAnimation(customSpinnerAnimation);
		customSpinner.setVisibility(View.VISIBLE);

		// Open the main screen after a short delay
		handler.postDelayed(this, 1000);
	}

	@Override
	public void onDestroy() {
		// Leaving before the delay ends opens nothing.
		handler.removeCallbacks(this);
		super.onDestroy();
	}

	public void run() {
		Intent mainActivity = new Intent(LoadingActivity.this, EnLaPuertaDeTuCasaActivity.class);
		startActivity(mainActivity);
		// Finishing removes the splash, so back from the main screen does not return to it.
		finish();
	}
}
