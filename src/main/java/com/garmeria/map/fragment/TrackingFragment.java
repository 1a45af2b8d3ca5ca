/*
 * Loads tracking locations, keeps one entry per topic id current from push messages, and narrows
 * the list by user, domain and time before handing it to a listener. onResume registers the
 * broadcast receiver and starts the push service, then either fetches from the server or replays
 * the held list. Fetch results, arriving messages and the tabs' filter, sort and time changes go
 * through refresh. refresh sorts the shared list, rebuilds the user and domain choices when asked,
 * filters, updates the child tabs and reports the filtered items with one marker icon each. The
 * unfiltered list survives recreation as JSON in the saved state.
 */
package com.garmeria.map.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.services.PushService;
import com.garmeria.esupcommon.tasks.CheckOtherUserLoginTask;
import com.garmeria.map.R;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetFinalLocationsInTopicTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TrackingFragment extends BaseFragment {

	/**
	 * Bundle key under which onSaveInstanceState stores the unfiltered location list as JSON and
	 * onCreate reads it back.
	 */
	public static final String LOCATIONS = "locations";

	protected ProgressBar progress;
	protected ImageView indicator;
	protected TrackingPagerAdapter adapter;
	protected TrackingLocationsFragment locationsFragment;
	protected TrackingUsersFragment usersFragment;
	protected TrackingDomainsFragment domainsFragment;
	protected TrackingTimeFragment timeFragment;

	/**
	 * Unfiltered list in the current sort order; null before the first load and after reset, and
	 * addLocation adds nothing while it is null.
	 */
	protected List<TrackingLocation> locations;
	/**
	 * Subset of locations that passes the filters; getIcons builds one icon per entry, in this
	 * order.
	 */
	protected List<TrackingLocation> locationsFiltered;
	protected List<User> users;
	protected List<String> domains;
	protected TrackingLocation locationSelected;
	/**
	 * Filter state: an item is kept only if its user is in usersSelected, it is in
	 * domainsSelected, and its creation time lies strictly between timeFrom and timeTo, where a
	 * null bound is open.
	 */
	protected List<User> usersSelected;
	protected List<String> domainsSelected;
	protected Date timeFrom;
	protected Date timeTo;

	/**
	 * The running fetch, or null; getFinalLocations returns early while it is set, so fetches
	 * never overlap.
	 */
	protected AsyncTask task;

	protected Drawable iconLive;
	protected Drawable iconToday;
	protected Drawable iconThisWeek;
	protected Drawable iconOlder;

	protected boolean isBrokerConnected;
	protected BroadcastReceiver receiver = new MqttReceiver();
	/**
	 * 0 sorts by user name, 1 by job location name, 2 by creation time with newest first; any
	 * other value leaves the order as it is.
	 */
	protected int sortType;
	/**
	 * Time of the last applied refresh, used to throttle unforced updates.
	 */
	protected Date refreshTime = null;

	protected TrackingListener trackingListener;

	public void setTrackingListener(TrackingListener trackingListener) {
		this.trackingListener = trackingListener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Only the unfiltered list is saved, so selections and time bounds start over after
			// recreation.
			outState.putString(LOCATIONS, GsonUtil.createGson().toJson(locations));
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance; onCreateView attaches it to each new pager.
		adapter = new TrackingPagerAdapter(getChildFragmentManager());
		if (savedInstanceState != null && savedInstanceState.containsKey(LOCATIONS)) {
			locations = GsonUtil.createGson().fromJson(savedInstanceState.getString(LOCATIONS),
					new TypeToken<List<TrackingLocation>>() {
					}.getType());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if the receiver was never registered, for example when onResume
			// never ran; the exception is only printed.
			getContext().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_map_tracking, container, false);

		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trackingListener != null) {
					trackingListener.onClose();
				}
			}
		});

		view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFinalLocations();
			}
		});

		progress = view.findViewById(R.id.progress);
		ViewPager viewPager = view.findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		TabLayout tabLayout = view.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		indicator = view.findViewById(R.id.indicator);
		// Applies the last known broker state, which the receiver may have set before this view
		// existed.
		updateIndicator();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listens under the broadcast action that PushService derives for this context and user,
		// then starts the service with the session cookie.
		getContext().registerReceiver(receiver, new IntentFilter(PushService.getBroadcastAction(getContext(), user)));
		PushService.startService(getContext(), cookie, user);

		updateIndicator();
		// With no held list, data is fetched from the server; otherwise, for example after
		// restoring saved state, the held list is redrawn with force and without rebuilding the
		// choices.
		if (locations == null) {
			getFinalLocations();
		} else {
			refresh(locations, false, true);
		}
	}

	/**
	 * Clears the list and every filter, forces an empty refresh so the tabs and listener show
	 * nothing while loading, then fetches on the thread pool.
	 */
	protected void getFinalLocations() {
		if (task != null) {
			return;
		}
		reset();
		refresh(locations, true, true);

		progress.setVisibility(View.VISIBLE);
		task = new GetFinalLocationsInTopicTask(cookie,
				user,
				permissions,
				new BaseAsyncTask.Callbacks<List<TrackingLocation>>() {
					@Override
					public void onComplete(List<TrackingLocation> result, int totalResult) {
						progress.setVisibility(View.GONE);
						// The fragment may have been detached while the task ran; the result is
						// then dropped, but task is still cleared.
						if (getContext() != null) {
							// A null result means the fetch failed: the list stays empty and a
							// short message is shown.
							if (result == null) {
								Toast.makeText(getContext(), "خطا در دریافت آخرین موقعیت کاربران", Toast.LENGTH_SHORT).show();
							} else {
								refresh(result, true, true);
							}
						}

						task = null;
					}
				});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	protected void reset() {
		locations = null;
		locationSelected = null;
		usersSelected = null;
		domainsSelected = null;
		timeFrom = null;
		timeTo = null;
	}

	/**
	 * Unforced variant used by addLocation; it is subject to the three-second throttle unless
	 * reload is true.
	 */
	protected void refresh(List<TrackingLocation> locations, boolean reload) {
		refresh(locations, reload, false);
	}

	/**
	 * reload rebuilds the user and domain lists and resets their selections to all; force only
	 * bypasses the throttle. Example: with refreshTime at 10.0 s, a call at 11.5 s with both flags
	 * false skips sorting, filtering and redraw, while a call at 13.1 s is applied.
	 */
	protected void refresh(List<TrackingLocation> locations, boolean reload, boolean force) {
		Date now = new Date();
		// Unforced updates are applied at most once every 3 seconds
		if (force || reload ||
				refreshTime == null ||
				locations == null ||
				this.locations == null ||
				now.getTime() - refreshTime.getTime() > 1000 * 3) {
			refreshTime = now;
			// Callers usually pass this same list object back after changing it in place.
			this.locations = locations;
			sortLocations();
			// Outside reload or first use, the user and domain lists are left alone, so a plain
			// refresh keeps the current selections.
			if (reload || users == null) {
				users = getUsers(this.locations);
				usersSelected = new ArrayList<>(users);
			}

			if (reload || domains == null) {
				domains = getDomains(this.locations);
				domainsSelected = new ArrayList<>(domains);
			}

			locationsFiltered = getFilteredLocations();
			refreshFragments();
			if (trackingListener != null) {
				trackingListener.onShowLocations(locationsFiltered, getIcons());
			}
		}
	}

	protected void refreshFragments() {
		// Each tab stays null until the pager first asks the adapter for it; tabs that do not
		// exist yet are skipped.
		if (locationsFragment != null) {
			// The selected location is passed as a one-item list, or null when nothing is
			// selected.
			locationsFragment.refresh(locationsFiltered, locationSelected != null ? Collections.singletonList(locationSelected) : null);
		}
		if (usersFragment != null) {
			usersFragment.refresh(users, usersSelected);
		}
		if (domainsFragment != null) {
			domainsFragment.refresh(domains, domainsSelected);
		}
		if (timeFragment != null) {
			timeFragment.refresh(timeFrom, timeTo);
		}
	}

	protected void sortLocations() {
		if (locations == null) {
			return;
		}
		// Collation for the Persian (Iran) locale rather than raw character order.
		final Collator collator = Collator.getInstance(new Locale("fa", "IR"));
		Comparator<TrackingLocation> comparator = null;
		if (sortType == 0) {
			comparator = new Comparator<TrackingLocation>() {
				@Override
				public int compare(TrackingLocation o1, TrackingLocation o2) {
					// Empty names sort first, and two empty names compare equal; names are trimmed
					// before comparing.
					return TextUtils.isEmpty(o1.getUserFullNameLastFirst()) ? (TextUtils.isEmpty(o2.getUserFullNameLastFirst()) ? 0 : -1) : TextUtils.isEmpty(o2.getUserFullNameLastFirst()) ? 1 : collator.compare(o1.getUserFullNameLastFirst().trim(), o2.getUserFullNameLastFirst().trim());
				}
			};
		}
		if (sortType == 1) {
			comparator = new Comparator<TrackingLocation>() {
				@Override
				public int compare(TrackingLocation o1, TrackingLocation o2) {
					// Same empty-first rule for job location names, which are compared without
					// trimming.
					return TextUtils.isEmpty(o1.getJobLocationName()) ? (TextUtils.isEmpty(o2.getJobLocationName()) ? 0 : -1) : TextUtils.isEmpty(o2.getJobLocationName()) ? 1 : collator.compare(o1.getJobLocationName(), o2.getJobLocationName());
				}
			};
		}
		if (sortType == 2) {
			comparator = new Comparator<TrackingLocation>() {
				@Override
				public int compare(TrackingLocation o1, TrackingLocation o2) {
					// Null times come first; the negated comparison puts later times ahead, so
					// 12:00 sorts before 09:00.
					return o1.getCreationDateTime() == null ? (o2.getCreationDateTime() == null ? 0 : -1) : o2.getCreationDateTime() == null ? 1 : -1 * o1.getCreationDateTime().compareTo(o2.getCreationDateTime());
				}
			};
		}
		if (comparator != null) {
			// Sorts in place, so the list the caller passed to refresh is reordered too.
			Collections.sort(locations, comparator);
		}
	}

	protected List<TrackingLocation> getFilteredLocations() {
		List<TrackingLocation> items = new ArrayList<>();
		if (locations != null) {
			for (TrackingLocation item : locations) {
				// The bounds are exclusive: an item created exactly at timeFrom is dropped. Users
				// are matched with equals.
				if (usersSelected.contains(item.getUser()) && item.isInDomains(domainsSelected) &&
						(timeFrom == null || item.getCreationDateTime().after(timeFrom)) &&
						(timeTo == null || item.getCreationDateTime().before(timeTo))) {
					items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * The four marker drawables are built on first use and then reused.
	 */
	protected List<Drawable> getIcons() {
		if (iconLive == null) {
			iconLive = getIcon(getContext(), "#ff4caf50");
		}
		if (iconToday == null) {
			iconToday = getIcon(getContext(), "#ff2196f3");
		}
		if (iconThisWeek == null) {
			iconThisWeek = getIcon(getContext(), "#ffff9800");
		}
		if (iconOlder == null) {
			iconOlder = getIcon(getContext(), "#fff44336");
		}
		if (locationsFiltered != null) {
			List<Drawable> icons = new ArrayList<>();

			// Midnight at the start of today, in the default time zone.
			Calendar calToday = Calendar.getInstance();
			calToday.setTime(new Date());
			calToday.set(Calendar.HOUR_OF_DAY, 0);
			calToday.set(Calendar.MINUTE, 0);
			calToday.set(Calendar.SECOND, 0);
			calToday.set(Calendar.MILLISECOND, 0);

			// Midnight seven days before today.
			Calendar calWeek = Calendar.getInstance();
			calWeek.setTime(calToday.getTime());
			calWeek.add(Calendar.DAY_OF_MONTH, -7);

			for (TrackingLocation item : locationsFiltered) {

				// A live item always gets iconLive. Otherwise, a time after today's midnight gives
				// iconToday, a time after the midnight seven days back gives iconThisWeek, and
				// anything earlier gives iconOlder. Example: a non-live item from yesterday noon
				// is past the week cut-off but not today's, so it gets iconThisWeek.
				Drawable icon = item.getIsLive() ? iconLive : item.getCreationDateTime().after(calToday.getTime()) ? iconToday : item.getCreationDateTime().after(calWeek.getTime()) ? iconThisWeek : iconOlder;

				icons.add(icon);
			}
			return icons;
		}
		// Null only if no filtered list has been built yet.
		return null;
	}

	protected void updateIndicator() {
		if (indicator != null) {
			indicator.setColorFilter(isBrokerConnected ? Color.GREEN : Color.RED);
		}
	}

	protected void onNewLocation(final TrackingLocation location) {
		// A known sender is matched with equals and its User object from users is reused. An
		// unknown sender is looked up by user name on the thread pool and added to users before
		// the location is added.
		int index = users.indexOf(location.getUser());
		if (index >= 0) {
			location.setUser(users.get(index));
			addLocation(location);
		} else {
			new CheckOtherUserLoginTask(cookie, UUID.randomUUID(), location.getUserName(), new CheckOtherUserLoginTask.Callback() {
				@Override
				public void onResult(User user) {
					// If the lookup returns no user, the location is dropped.
					if (user != null) {
						if (!users.contains(user)) {
							users.add(user);
						}
						location.setUser(user);
						addLocation(location);
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	protected void addLocation(TrackingLocation location) {
		// Locations outside the app permissions or the current user's domains are only logged.
		if (location.hasAppPermission(permissions) &&
				location.hasDomainPermission(user)) {
			if (locations != null) {
				for (int i = 0; i < locations.size(); i++) {
					TrackingLocation item = locations.get(i);
					// One entry per topic id: a strictly newer message replaces the entry in
					// place, and an older or equally timed one is ignored.
					if (location.getTopicId().equals(item.getTopicId())) {
						if (location.getCreationDateTime().after(item.getCreationDateTime())) {
							locations.set(i, location);
							// Replacing an entry keeps the users and domains as they are, and the
							// redraw may be throttled.
							refresh(locations, false);
						}
						return;
					}
				}
				locations.add(location);
				// A new topic id forces a reload, which rebuilds the user and domain lists and
				// resets their selections to all.
				refresh(locations, true);
			}
		} else {
			Log.d("TrackingFragment", "Location Not Permitted");
		}
	}

	interface TrackingListener {
		void onShowLocations(List<TrackingLocation> items, List<Drawable> icons);

		void onHistoryRequested(TrackingLocation location);

		void onClose();

		void onItemClick(TrackingLocation item);
	}

	/**
	 * Each tab's fragment is created on first request and stored in an outer field so
	 * refreshFragments can reach it. It gets this fragment's arguments and a listener that writes
	 * the outer filter state.
	 */
	private class TrackingPagerAdapter extends FragmentPagerAdapter {
		String[] tabs = {"موقعیت ها", "کاربران", "مناطق", "زمان"};

		TrackingPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					if (locationsFragment == null) {
						locationsFragment = new TrackingLocationsFragment();
						locationsFragment.setArguments(getArguments());
						locationsFragment.setListener(new TrackingLocationsFragment.Listener() {
							@Override
							public void onHistoryRequested(TrackingLocation item) {
								if (trackingListener != null) {
									trackingListener.onHistoryRequested(item);
								}
							}

							@Override
							public void onSelectionChanged(List<TrackingLocation> items) {
								// Empty or null selections are ignored, so the previous
								// locationSelected stays.
								if (items != null && items.size() > 0) {
									// Only the first selected item is kept; this updates the tabs
									// but does not refilter or re-report the list.
									locationSelected = items.get(0);
									refreshFragments();
									if (trackingListener != null) {
										trackingListener.onItemClick(locationSelected);
									}
								}
							}

							@Override
							public void onSortChanged(int value) {
								sortType = value;
								// force makes the new sort show at once, and reload stays false so
								// the selections survive.
								refresh(locations, false, true);
							}
						});
					}
					return locationsFragment;

				case 1:
					if (usersFragment == null) {
						usersFragment = new TrackingUsersFragment();
						usersFragment.setArguments(getArguments());
						usersFragment.setListener(new TrackingBaseFragment.Listener<User>() {
							@Override
							public void onSelectionChanged(List<User> items) {
								usersSelected = items;
								refresh(locations, false, true);
							}
						});
					}
					return usersFragment;

				case 2:
					if (domainsFragment == null) {
						domainsFragment = new TrackingDomainsFragment();
						domainsFragment.setArguments(getArguments());
						domainsFragment.setListener(new TrackingBaseFragment.Listener<String>() {
							@Override
							public void onSelectionChanged(List<String> items) {
								domainsSelected = items;
								refresh(locations, false, true);
							}
						});
					}
					return domainsFragment;

				case 3:
					if (timeFragment == null) {
						timeFragment = new TrackingTimeFragment();
						timeFragment.setArguments(getArguments());
						timeFragment.setListener(new TrackingTimeFragment.Listener() {
							@Override
							public void onTimeChanged(Date from, Date to) {
								timeFrom = from;
								timeTo = to;
								refresh(locations, false, true);
							}
						});
					}
					return timeFragment;
			}
			// Positions other than 0 to 3 get a blank fragment; getCount is 4, so the pager does
			// not request them.
			return new Fragment();
		}

		@Override
		public int getCount() {
			return tabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position];
		}
	}

	/**
	 * Draws a 24 dp filled circle in the given colour with a white ring inset by an eighth of the
	 * size. Example: at 72 px the fill radius is 36, and a 9 px stroke centred on radius 27 covers
	 * 22.5 to 31.5 px from the centre. Color.parseColor throws on a malformed string.
	 */
	@NonNull
	public static Drawable getIcon(Context context, String color) {
		int size = Utils.dip2pix(context, 24);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setColor(Color.parseColor(color));
		canvas.drawCircle(size / 2, size / 2, size / 2, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size / 8);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(size / 2, size / 2, size / 2 - size / 8, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Collects distinct users by equals, then sorts them by last-first name with the same
	 * empty-first, trimmed, Persian-collated rule as sortType 0; a null list yields an empty one.
	 */
	public static List<User> getUsers(List<TrackingLocation> locations) {
		List<User> users = new ArrayList<>();
		if (locations != null) {
			for (TrackingLocation location : locations) {
				User user = location.getUser();
				if (!users.contains(user)) {
					users.add(user);
				}
			}
		}
		final Collator collator = Collator.getInstance(new Locale("fa", "IR"));
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User o1, User o2) {
				return TextUtils.isEmpty(o1.getFullNameLastFirst()) ? (TextUtils.isEmpty(o2.getFullNameLastFirst()) ? 0 : -1) : TextUtils.isEmpty(o2.getFullNameLastFirst()) ? 1 : collator.compare(o1.getFullNameLastFirst().trim(), o2.getFullNameLastFirst().trim());
			}
		});
		return users;
	}

	/**
	 * Gathers each location's allowed domains without duplicates. Integer strings sort by value,
	 * so "9" comes before "10". If either string is not an integer, the exception is printed and
	 * the pair falls back to string order, with an empty first string placed first. A null list
	 * yields an empty list.
	 */
	public static List<String> getDomains(List<TrackingLocation> locations) {
		List<String> items = new ArrayList<>();
		if (locations != null) {
			for (TrackingLocation location : locations) {
				List<String> list = location.getAllowDomainsList();
				for (String item : list) {
					if (!items.contains(item)) {
						items.add(item);
					}
				}
			}
			Collections.sort(items, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					try {
						int i1 = Integer.parseInt(o1);
						int i2 = Integer.parseInt(o2);
						return Integer.valueOf(i1).compareTo(i2);
					} catch (Exception ex) {
						ex.printStackTrace();
						return TextUtils.isEmpty(o1) ? -1 : o1.compareTo(o2);
					}
				}
			});
		}
		return items;
	}

	@NonNull
	public static String getTopicTrackingRoot() {
		// Topic prefix for location messages; the receiver subscribes to it plus the single-level
		// MQTT wildcard and accepts only topics that start with it.
		return PushService.getTopicRoot() + "Notifications/Locations/";
	}

	@NonNull
	public static String getTopicTrackingClient(Context context, User user) {
		return getTopicTrackingRoot() + PushService.getClientId(context, user);
	}

	private class MqttReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The event extra selects the action taken for each broadcast from the push service.
			switch (intent.getStringExtra("event")) {
				case "connection":
					// Once connected, the service is asked to subscribe to every direct subtopic
					// of the tracking root at QoS 0.
					Intent i = PushService.getServiceIntent(getContext(), cookie, user);
					i.putExtra("command", "subscribe");
					i.putExtra("topic", getTopicTrackingRoot() + "+");
					i.putExtra("qos", 0);
					getContext().startService(i);
					break;

				case "connection_changed":
					isBrokerConnected = intent.getBooleanExtra("connected", false);
					updateIndicator();
					break;

				case "message_arrived":
					String topic = intent.getStringExtra("topic");
					String message = intent.getStringExtra("message");
					// Only non-empty messages that look like a JSON object under the tracking root
					// are parsed.
					if (!TextUtils.isEmpty(topic) &&
							topic.startsWith(getTopicTrackingRoot()) &&
							!TextUtils.isEmpty(message) &&
							message.startsWith("{")) {
						TrackingLocation location = GsonUtil.createGson().fromJson(message, TrackingLocation.class);
						// Messages without an id, or whose id equals Constants.EMPTY_UUID, are
						// dropped.
						if (location != null &&
								location.getId() != null &&
								!location.getId().equals(Constants.EMPTY_UUID)) {
							// Pushed locations count as live, so getIcons gives them the live
							// icon.
							location.setIsLive(true);
							// A missing or empty location id falls back to the message id.
							if (location.getLocationId() == null || location.getLocationId().equals(Constants.EMPTY_UUID)) {
								location.setLocationId(location.getId());
							}
							onNewLocation(location);
						}
					}
					break;
			}
		}

	}
}
