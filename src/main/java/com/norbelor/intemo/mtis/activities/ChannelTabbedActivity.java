/*
 * Shows one channel's schedule as seven swipeable day tabs, Monday to Sunday of the current week,
 * plus a favourite toggle. onCreate reads the channel and date from the intent extras and starts
 * ShowAsyncTask. Its background step builds the tab list and reads the favourite state; its UI
 * step wires the pager, tabs and button, then opens the chosen date's weekday. Tab clicks move the
 * pager, and page swipes move the tab selection. A favourite click relabels the button, and
 * ChangeFavoriteStateAsyncTask writes the change and then flips the stored state. A one-second
 * thread swaps the logo by network state until onDestroy.
 */
package com.norbelor.intemo.mtis.activities;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelor.intemo.mtis.DatabaseInteractor;
import com.norbelor.intemo.mtis.R;
import com.norbelor.intemo.mtis.fragments.ChannelFragment;
import com.norbelor.intemo.mtis.model.Channel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class ChannelTabbedActivity extends FragmentActivity implements	TabListener {

    /**
     * Static and separate from AboutUsActivity's field; a thread starts only while it is null, and
     * onDestroy clears it.
     */
    public static Thread networkMonitoringThread;
    private volatile boolean threadStopped = false;
    
	/**
	 * Filled on the background thread by ShowAsyncTask and read only afterwards, by the adapter
	 * and tab setup in onPostExecute; index i is the i-th day counted from Monday.
	 */
	private LinkedList<DateTabCorresponder> tabs = new LinkedList<DateTabCorresponder>();

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;

	/**
	 * Stays at id 0 with a null name and icon if the intent carries no extras.
	 */
	private Channel channel = new Channel(0, null, null);
	/**
	 * 1 when the channel is a favourite, 0 otherwise; read from the database, then flipped by each
	 * finished favourite task.
	 */
	private int favoriteState = 0;
	Button b;

	/**
	 * Date in yyyy-MM-dd form from the DATE extra; its weekday picks the tab that opens first.
	 */
	String chosen_date = null;

	public Channel getChannel() {
		return channel;
	}

	// ************************************************************************
	// ****************************** Overridden Methods***********************
	// ************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_tabbed);
        startNetworkMonitoringThread();
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing CHANNEL_ID gives 0 and missing string keys give null, as Bundle getters
			// do.
			channel.setChannelId(extras.getInt("CHANNEL_ID"));
			channel.setChannelName(extras.getString("CHANNEL_NAME"));
			channel.setImageName(extras.getString("CHANNEL_ICON"));
			chosen_date = extras.getString("DATE");
			
			// Called before the image view below reads channel.getImage().
			DatabaseInteractor.loadImage(this, channel);
		}

		ImageView iv = (ImageView) findViewById(R.id.channel_tabbed_activity_channel_icon_image_view);
		iv.setImageBitmap(channel.getImage());
		TextView tv = (TextView) findViewById(R.id.channel_and_date_title_text_view);
		tv.setText(getString(R.string.channel_and_date_title_text_view_part1)
				+ channel.getChannelName());
		// get data
		ShowAsyncTask sa = new ShowAsyncTask();
		sa.execute();

	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		killNetworkMonitoringThread();
	}

	// **************************************************************************
	// ****************************menu Buttons cliced ***********************
	// ***************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_channel_tabbed, menu);
		return true;
	}

	// invoked,when settings_option_menu_item clicked
	public boolean onSettingsClicked(MenuItem menuItem) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		return true;
	}

	// invoked,when about_us_option_menu_item clicked
	public boolean onAboutUsClicked(MenuItem menuItem) {
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivity(intent);
		return true;
	}

	// **********************************************************************
	// ******************** on Tab ACtions ******************************
	// **********************************************************************

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tab position and pager page share one index, both ordered like tabs.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	// ************************************************************
	// ********************** Helper Methods **********************
	// ************************************************************

	// fills tabs with the days of the current week, Monday to Sunday
	private void fillFieldsIn(LinkedList<DateTabCorresponder> tabs) {
		// Example, today a Wednesday: today is added, the forward loop adds Thursday to Sunday and
		// stops at Monday, and the backward loop prepends Tuesday then Monday and stops at Sunday,
		// giving Monday to Sunday. On a Monday the backward loop stops at once, and on a Sunday
		// the forward one does, so given whole-day steps from addDays the list holds seven days
		// starting with Monday.
		Calendar calendar = Calendar.getInstance();
		Date today = calendar.getTime();
		String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
		String todayText = new SimpleDateFormat("EEEE \n dd MMMM", Locale.getDefault()).format(today.getTime());
		tabs.add(new DateTabCorresponder(todayDate, todayText));

		// days after today, up to the next Monday (not included)
		Date curDate = DatabaseInteractor.addDays(today, 1);
		// Day names are compared in English so the stop test does not depend on the device
		// language, while tab text uses the default locale.
		while (!new SimpleDateFormat("EEEE", Locale.ENGLISH).format(curDate.getTime()).equalsIgnoreCase("monday")) {
			String dayDate = new SimpleDateFormat("yyyy-MM-dd").format(curDate);
			String tabText = new SimpleDateFormat("EEEE \n dd MMMM", Locale.getDefault()).format(curDate.getTime());
			tabs.add(new DateTabCorresponder(dayDate, tabText));
			curDate = DatabaseInteractor.addDays(curDate, 1);
		}

		// days before today, down to the previous Sunday (not included)
		curDate = DatabaseInteractor.addDays(today, -1);
		while (!new SimpleDateFormat("EEEE", Locale.ENGLISH).format(curDate.getTime()).equalsIgnoreCase("sunday")) {
			String dayDate = new SimpleDateFormat("yyyy-MM-dd").format(curDate);
			String tabText = new SimpleDateFormat("EEEE \n dd MMMM", Locale.getDefault()).format(curDate.getTime());
			// addFirst puts each earlier day in front, keeping the list in calendar order.
			tabs.addFirst(new DateTabCorresponder(dayDate, tabText));
			curDate = DatabaseInteractor.addDays(curDate, -1);
		}
	}

	// favoriteState = 1,text = "remove from favorites"
	// favoriteState = 0,text = "add to favorites"
	public void onFavoritesButtonClicked(View view) {
		// The label shows what the next click will do: with state 1 it now offers adding, with 0
		// removing; the field itself changes only when the task finishes.
		if (favoriteState == 1) {
			((Button) view).setText(getString(R.string.add_to_favorites_button_text));
		} else {
			Button b = (Button) view;
			b.setText(getString(R.string.remove_from_favorites_button_text));
		}
		// The task receives the state as it was before this click.
		ChangeFavoriteStateAsyncTask ct = new ChangeFavoriteStateAsyncTask(favoriteState);
		ct.execute();
	}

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
                    // The loop ends only through the threadStopped flag of the instance that
                    // started it; an interrupt is printed and polling goes on.
                    while (!threadStopped) {
                        try {
                            if (networkAccessible()) {
                                // Logo changes run on the UI thread: the coloured icon when
                                // connected or connecting, the black-and-white one otherwise,
                                // rechecked every second.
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
        // later instance start a new thread.
        threadStopped = true;
        if (networkMonitoringThread != null) {
            networkMonitoringThread = null;
        }
    }

	// ************************************************************
	// ********************** Asunc Taskovi ***********************
	// ************************************************************
	/**
	 * Adapter class that extends FragmentPagerAdapter, placing a
	 * ChannelFragment in each of the day tabs.
	 */
	private class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * This returns the fragment located in the tab that is at the
		 * respective position: a ChannelFragment for the channel and
		 * the date of that tab.
		 */
		@Override
		public Fragment getItem(int index) {
			// Each page gets a new ChannelFragment carrying the channel id and name and the date
			// of the tab at the same index.
			Bundle bundle = new Bundle();
			bundle.putInt("channel_id", channel.getChannelId());
			bundle.putString("channel_name", channel.getChannelName());
			bundle.putString("chosen_date", tabs.get(index).getDate());
			ChannelFragment fragment = new ChannelFragment();
			fragment.setArguments(bundle);
			return fragment;
		}

		/**
		 * This method defines how many tabs the actionBar has: one per day.
		 */
		@Override
		public int getCount() {
			// Seven once fillFieldsIn has run; the adapter is only built after that.
			return tabs.size();
		}
	}

	class ChangeFavoriteStateAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Favourite state captured at click time, before the change.
		 */
		int fs;

		public ChangeFavoriteStateAsyncTask(int favoriteState) {
			fs = favoriteState;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseInteractor.changeFavoriteState(ChannelTabbedActivity.this,
					channel, fs);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The field becomes the opposite of the state this task changed, so a second click
			// before the first task ends leaves field, button text and database agreeing.
			if (fs == 0) {
				favoriteState = 1;

			} else {
				favoriteState = 0;
			}

		}
	}

	// date ("yyyy-MM-dd") of a tab and the text shown on it
	class DateTabCorresponder {
		private String date;
		String tabText;

		public DateTabCorresponder(String date, String tabText) {
			this.date = date;
			this.tabText = tabText;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getTabText() {
			return tabText;
		}

		public void setTabText(String tabText) {
			this.tabText = tabText;
		}
	}

	class ShowAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the tab list and favourite state it fills are used only in
			// onPostExecute.
			fillFieldsIn(tabs);
			favoriteState = DatabaseInteractor.getFavoriteState(
					ChannelTabbedActivity.this, channel.getChannelId());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The label shows the next action: remove when already a favourite, add otherwise.
			if (favoriteState == 1) {
				b = (Button) findViewById(R.id.favorite_state_button);
				b.setText(getString(R.string.remove_from_favorites_button_text));
			} else {
				b = (Button) findViewById(R.id.favorite_state_button);
				b.setText(getString(R.string.add_to_favorites_button_text));
			}

			// The pager is assigned before any tab is added, because adding the first tab selects
			// it and onTabSelected reads viewPager.
			viewPager = (ViewPager) findViewById(R.id.pager);
			actionBar = getActionBar();
			mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);

			actionBar.setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			for (DateTabCorresponder tab_name : tabs) {
				actionBar.addTab(actionBar.newTab().setText(tab_name.getTabText())
						.setTabListener(ChannelTabbedActivity.this));
			}

			// Keeps the action-bar tab in step when the user swipes; onTabSelected handles the
			// other direction.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					actionBar.setSelectedNavigationItem(position);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			String s = null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try {
				// chosen_date must be in yyyy-MM-dd form; the weekday name is taken in English to
				// match the map keys below.
				date = format.parse(chosen_date);
				s = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(date.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Example: a date falling on a Thursday gives index 3, so the fourth tab opens, even
			// when that date lies in another week.
			viewPager.setCurrentItem(countNumberOfDayInWeek(s));
		}

		/**
		 * Maps an English day name to its tab index, Monday 0 through Sunday 6, matching the order
		 * from fillFieldsIn; s must be one of these seven names because the result is unboxed to
		 * int.
		 */
		private int countNumberOfDayInWeek(String s) {
			Map<String, Integer> mp = new HashMap<String, Integer>();
			mp.put("Monday", 0);
			mp.put("Tuesday", 1);
			mp.put("Wednesday", 2);
			mp.put("Thursday", 3);
			mp.put("Friday", 4);
			mp.put("Saturday", 5);
			mp.put("Sunday", 6);
			return mp.get(s);
		}
	}
}
