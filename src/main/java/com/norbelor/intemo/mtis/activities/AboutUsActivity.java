/*
 * Shows two HTML texts read from the local database on a screen with an up button, while a
 * background thread recolours the action-bar logo by network state. onCreate starts the monitoring
 * thread and launches ShowAsyncTask, whose background step loads both strings and whose UI step
 * renders them. onDestroy stops the thread by raising a flag that the loop checks every second.
 * The thread reference is static and shared by all instances of this activity, but the stop flag
 * belongs to one instance.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;

public class AboutUsActivity extends Activity {

	/**
	 * Both texts stay empty until ShowAsyncTask's background step overwrites them.
	 */
	private String aboutUs = "";
	private String contacts = "";

	/**
	 * Static, so a new thread starts only while no instance holds a reference here; onDestroy
	 * clears it to null.
	 */
	public static Thread networkMonitoringThread;
	/**
	 * Volatile so that the write from the UI thread in onDestroy is seen by the polling loop.
	 */
	private volatile boolean threadStopped = false;
	
	// **********************************************************
	// ************************ Activity On Create **************
	// **********************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		startNetworkMonitoringThread();
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ShowAsyncTask st = new ShowAsyncTask();
		st.execute();
	}

	// **********************************************************
	// ******************* On Options Item Selected *************
	// **********************************************************
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// The action-bar home icon acts as back.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	// **********************************************************
	// ************************ On Destroy **********************
	// **********************************************************

	@Override
	protected void onDestroy() {
		super.onDestroy();
		killNetworkMonitoringThread();
	}

	// **********************************************************
	// ************************ On Create Options Menu **********
	// **********************************************************
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_about_us, menu);
		return true;
	}

	// **************************************************************
	// ********** Helper Method **************************************
	// **************************************************************
	
	private boolean networkAccessible() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null
				&& netInfo.isConnectedOrConnecting();
	}

	private void startNetworkMonitoringThread() {
		if (networkMonitoringThread == null) {
			networkMonitoringThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs until threadStopped is set; an interrupt is only printed and does not
					// end the loop.
					while (!threadStopped) {
						try {
							if (networkAccessible()) {
								// Logo changes must run on the UI thread, so each check posts a
								// small runnable: the coloured icon when connected or connecting,
								// the black-and-white one otherwise.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getActionBar().setLogo(R.drawable.action_bar_icon);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getActionBar().setLogo(R.drawable.action_bar_icon_bw);
									}
								});
							}
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			networkMonitoringThread.start();
		}
	}

	private void killNetworkMonitoringThread() {
		// The loop sees the flag after its current sleep; clearing the static reference lets a
		// later onCreate start a fresh thread.
		threadStopped = true;
		if (networkMonitoringThread != null) {
			networkMonitoringThread = null;
		}
	}
	
	// ****************************************************
	// ************************ Async Taskovi *************
	// ****************************************************
	
	class ShowAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// getInfo must return at least two entries: index 0 is the about text and index 1 the
			// contacts text.
			String[] s = DatabaseInteractor.getInfo(AboutUsActivity.this);
			aboutUs = s[0];
			contacts = s[1];
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			TextView aboutTv = (TextView) findViewById(R.id.about_text_view);
			// Text is parsed as HTML; a null value skips the view, so it keeps its layout text.
			if (aboutUs != null) {
				aboutTv.setText(Html.fromHtml(aboutUs));
			}
			TextView contactsTv = (TextView) findViewById(R.id.contacts_text_view);
			if (contacts != null) {
				contactsTv.setText(Html.fromHtml(contacts));
			}
		}
	}
}
