/*
 * Shows a portrait splash screen while AppBase.initTask runs on a background AsyncTask, then
 * launches the main activity and closes the splash. The task is kept in a static field, so a
 * splash that is recreated during the work attaches to the running task instead of starting the
 * work again. The task holds the current activity only weakly.
 */
package ir.sybevio.inside.sharedlibs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

	private final static String TAG = "SplashActivity";

	/**
	 * Static so it outlives activity recreation. It is cleared when the task finishes an attached
	 * activity, or when a new instance finds the task already done.
	 */
	private static SplashTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_splash_acitivty);

		if (task != null) {
			task.attach(this);

			// A cancelled or finished task may have launched with no activity left to finish, so
			// this instance launches and finishes itself.
			if (task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED) {
				task = null;
				AppBase.launch();
				finish();
			}

			return;
		}

		task = new SplashTask(this);

		task.execute();
	}

	static class SplashTask extends AsyncTask<String, String, String> {

		private WeakReference<Activity> activity;

		public SplashTask(Activity act) {
			attach(act);
		}

		@Override
		protected String doInBackground(String... strings) {
			Log.v(TAG, "start preparing");

			// startup work runs off the main thread
			AppBase.initTask();
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Log.v(TAG, "end preparing");
			launchApp();
			detach();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(String s) {
			super.onCancelled(s);
			launchApp();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			launchApp();
		}

		public void attach(Activity a) {
			activity = new WeakReference<>(a);
		}

		public void detach() {
			activity = null;
		}

		private Activity getActivity() {
			if (activity != null) {
				return activity.get();
			}
			return null;
		}

		/**
		 * Launches even when no activity is attached. task is reset only when there was an
		 * activity to finish; otherwise it stays set so that the next onCreate detects the
		 * finished task.
		 */
		private void launchApp() {
			AppBase.launch();
			Activity a = getActivity();
			if (a != null) {
				task = null;
				a.finish();
			}
		}
	}
}
