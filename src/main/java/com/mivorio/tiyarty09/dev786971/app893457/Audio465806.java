/*
 * Shows a playlist of audio tracks in a list with a control bar, and drives a bound playback
 * service by sending it start-service intents whose actions come from the service itself. The
 * playlist is built in one of two ways: directly from four resource arrays, or through a playlist
 * manager service that loads, expands and saves a JSON file and reports back with local
 * broadcasts, each of which replaces the shown playlist. A second bound service keeps per-URI
 * cache and download records, and the per-row context menu offers track info, sound assignment
 * behind two permission steps, sharing and cache actions. Bindings and receivers are made in
 * onStart and released in onStop, so code that runs outside that window has to allow for a null
 * service reference.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio465806 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Identifier set on the playlists built in onCreate and in expandPlaylist, so that both
	 * builders describe the same playlist to the playback service and to the manager.
	 */
	protected final static String PLAYLIST_ID = "Audio465806/playlist_893457_786971_465806";
	/**
	 * Bundle key under which lastBadHtml is kept across recreation, read back in onCreate.
	 */
	protected final static String LAST_BAD_HTML = "LastBad7Html";

	private static boolean debugEnabled = true;

	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar progressBar;
	private String statusText;
	/**
	 * Position of this class in the activity_000_classes array, worked out in onCreate; it stays
	 * -1 when the class is not listed, and it feeds ActivityLabels.getLabel for the fallback share
	 * text.
	 */
	int activityIndex = -1;
	private boolean pendingAutoPlay;
	/**
	 * Sound request waiting on a permission answer: one of the REQ_WRITE_STORAGE codes, with
	 * pendingItemIndex holding the playlist index. Either field at -1 means no request is waiting.
	 * They are saved with the instance state, so an answer that arrives after recreation still
	 * knows which track and which sound type it belongs to.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so repeated taps on the mode indicators change the text
	 * of one toast instead of creating a new one each time.
	 */
	private Toast toast = null;
	// default colors until the theme or the toolbar swatch supplies one
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background colour taken from the toolbar swatch and applied to the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
	 * set it back to false, and onCreate uses it to decide how old a saved playlist may be.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog, and reset to 0 whenever another track's info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog, filled by showTrackInfo. A null or empty value hides that
	 * section's heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched while the progress dialog is showing; non-null means a
	 * fetch is under way. It is saved as a parcelable, so when the framework prepares the progress
	 * dialog again after recreation the fetch starts over for the same track.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Loader started for the pending track info. The progress dialog's cancel handler and
	 * onDestroy both cancel it.
	 */
	ResolveTask currentTask;
	/**
	 * URI of the last live stream whose status fetch returned null. onPrepareDialog skips the
	 * network for that URI and shows empty info straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when a saved playlist file exists. It selects the manager path over the resource path
	 * in onCreate, and it decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean retaining;
	/**
	 * The refresh menu item while the menu shows it. It is null before the menu is built and when
	 * the refresh action has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Refresh animation that was asked for before the menu existed. beginRefreshAnimation sets it
	 * when there is no item yet, and onCreateOptionsMenu carries it out once the item is there.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item; it is set when a saved playlist exists.
	 */
	private boolean needRefreshAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio465806_activity_title);
		// The control bar starts as a ViewStub that is filled with the music_controls layout.
		// Passing NO_ID leaves the inflated root with the id from its own layout instead of giving
		// it the stub's id.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not already cached, and a listener is set only on a view
		// that exists, so a layout without some of these controls still works.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// Row changes never change the RecyclerView's own size, so it can skip laying itself out
		// again when the adapter reports changes.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The fully qualified class name is compared with the package name plus "." plus each
		// array entry, and the first match wins. For example, with package p and entries {X,
		// Audio465806}, the class p.Audio465806 gets index 1.
		if (activityIndex == -1) {
			// try to figure out what activity index we are
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String className = this.getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0, count = activities.length; i < count; ++i) {
				if (className.equals(prefix + activities[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// True when the info dialog was showing or a fetch was pending at save time. In that case
		// the saved playlist is loaded with a maxAge of 0 instead of one day.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Restoring these fields lets onPrepareDialog refill the info dialog and carry on a
			// fetch without the user asking again.
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// The pending permission request is restored, so onActivityResult or
			// onRequestPermissionsResult can still act on it after recreation.
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The launch's autoplay runs once, not again in a recreated screen.
		if (intent != null && savedInstanceState == null) {
			// Index of the track to play on launch, -1 when the extra is absent. It is consumed by
			// the service connection or by updateRecyclerAdapter, whichever finds both a playlist
			// and a service first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;
		// There are three paths. When the manager is idle and a saved file exists, the playlist is
		// loaded asynchronously and arrives through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. When
		// no file exists, it is built synchronously from resources and shown at once. When the
		// manager is busy, its coming broadcast supplies the playlist.
		if (!Audio465806_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no info dialog was
				// involved; otherwise 0.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAge);
			} else {
				// Without a saved file the playlist comes straight from the resource arrays, so
				// the list can be shown without waiting for the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_ID;
				builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
				Resources resources = getResources();
				// The arrays are passed in the order files, titles, descriptions, types.
				// expandPlaylist sends the same four resource ids to the manager, so both paths
				// start from the same data.
				builder.setTracks(
					resources.getStringArray(R.array.Audio465806_track_files),
					resources.getStringArray(R.array.Audio465806_track_titles),
					resources.getStringArray(R.array.Audio465806_track_descriptions),
					resources.getStringArray(R.array.Audio465806_track_types));

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// The modes come from the shared preferences, so a rebuilt playlist keeps the
				// user's last shuffle and repeat choices.
				builder.defaultPlayMode = getPlaylistMode();
				builder.defaultRepeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				updateRecyclerAdapter();
			}
		} else {
			// On a fresh launch the flags are derived from whether the file exists; on recreation
			// the restored values stand. The refresh animation restarts only while an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio465806_PlaylistManager.isExpanding(this))
				beginRefreshAnimation();
		}

		// The hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyThemeColors to read the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tints the control bar. The primary colour goes to play, pause, prev, next, the title and
	 * both times; the accent colour goes to the shuffle and repeat indicators. -1 means read the
	 * primary from the toolbar theme, and when that theme resolves to 0 the previous primaryColor
	 * stays. Because -1 is the marker, an opaque white value (0xFFFFFFFF, which is -1) is read as
	 * "use the theme".
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.inflateTheme(this, theme));
				this.primaryColor = primaryColor;
			}
		} else
			this.primaryColor = primaryColor;

		// The accent colour starts as the primary colour and is replaced only when a toolbar theme
		// exists; getAccentColor receives the primary colour as its fallback.
		accentColor = this.primaryColor;
		int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.inflateTheme(this, theme), this.primaryColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.primaryColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.primaryColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 means the swatch has no background, and the bar keeps its colour. The
	 * body colour is passed on to applyThemeColors, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int body) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(body);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio465806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * When sharing is on, the share item is promoted to an always-shown action with an icon;
	 * otherwise it is removed. The refresh item is kept only while needRefreshAction is set, and a
	 * deferred animation request is carried out here now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				beginRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Any case that sets handled returns true at once. The rest, including the two shuffle cases,
	 * which change the mode but leave handled false, are passed to the base class, and its answer
	 * is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is stored before expanding, so updateRecyclerAdapter can
				// scroll back to it when the expanded playlist replaces the list.
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Share text comes from the first source that applies. First is the service's current
			// title, unless it is the no_track placeholder, plus the URI of a remote item. Next is
			// describeTrack of the local current track. Last is listening_to with this screen's
			// label. Example: title T and remote URI U give listening_to(T) + " " + U.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPlaylistLoaded()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					text = describeTrack(playlist.currentTrack());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			// Stop is sent as an intent built from the service's own stop action and class.
			// Nothing is sent without a service, but the item still counts as handled.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		} else {
			return true;
		}

		return false;
	}

	/**
	 * The modes are read from the preferences each time the menu opens, so the checked items
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
				Playlist.PlayMode mode = getPlaylistMode();
				int id = (mode == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			switch (id) {
				// Hands the local playlist to the service and asks it to play the local current
				// index, or 0 when there is no playlist, with player type 0.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
						intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// When the service holds this playlist, prev and next go to the service. Otherwise
				// only the local index moves and the list is redrawn, with nothing played; without
				// a playlist an error toast is shown.
				case R.id.prev: {
					if (isCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next: {
					if (isCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				// Shuffle toggles between two modes. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF, each step with its own toast.
				case R.id.indicator_shuffle: {
					Playlist.PlayMode mode = getPlaylistMode();
					if (mode == Playlist.PlayMode.SEQUENTIAL)
						setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}

				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * When a stopped screen comes back and the playlist is manager-backed, the status decides what
	 * happens: EXPANDED starts a fresh expansion, SAVED reloads the file with a one-day maxAge,
	 * and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistManagerStatus status = Audio465806_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not written under this key.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		// A sound request waiting for a grant goes on in the recreated screen.
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingItemIndex", pendingItemIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list position and playback state are saved on every pause, so returning to the screen
	 * can scroll back to where the user was.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarting marks a bind that has not connected yet, so a quick onStop and onStart
		// does not bind twice. onStop releases both cases.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playerIntent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so a failed bind is tried again on the next
		// start.
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered once per start on the local broadcast manager; onStop
		// unregisters it and sets it to null, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Redraws the controls from the service reference held now. Before the first connection
		// audioService is null, so the no-track state is shown.
		updateProgress();
	}

	/**
	 * Saves the playlist, cancels the cache sync, releases both bindings and the three receivers,
	 * drops the cached title and progress views, and ends the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The save is skipped while an expansion is running, because expandPlaylist asks the
		// manager to save after expanding.
		if (playlistExpandable && !Audio465806_PlaylistManager.hasActiveExpansion(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still waiting for its connection is released too.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// With titleView null, updateProgress treats the title as stale and fetches it from the
		// service again on the next start.
		titleView = null;
		progressBar = null;
		endRefreshAnimation();
	}

	/**
	 * Returning from the system write-settings screen: if the permission is now granted, the saved
	 * request moves on to the storage permission step; otherwise it is discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission request codes 1
	 * to 3.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * Maps the three storage request codes to ringtone, notification and alarm sounds, and acts
	 * only on a grant; a cancelled request arrives with empty result arrays. Other codes go to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_WRITE_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQ_WRITE_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQ_WRITE_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int item) {
		if (item < 0)
			return;
		playTrack(item);
	}

	/**
	 * The track index becomes the menu item id and the action becomes the group id, so
	 * onContextItemSelected can recover both. The header is the track title when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int item) {
		if (playlist == null || !playlist.isValidIndex(item))
			return;
		AudioItem audioItem = playlist.trackAt(item);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, item, Menu.NONE, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry appears only on devices with telephony, since setRingtone refuses
		// ringtones without it.
		if (ringtoneEnabled && hasTelephony())
			menu.add(MENU_GROUP_SET_RINGTONE, item, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(MENU_GROUP_SET_NOTIFICATION, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(MENU_GROUP_SET_ALARM, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(MENU_GROUP_SHARE, item, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not a track entry and goes to the base class.
		int track = item.getItemId();
		if (track == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.trackAt(track);
					if (audioItem != null) {
						// Only the item is stored here; the fetch starts in onPrepareDialog when
						// the progress dialog is shown.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}

			case MENU_GROUP_SET_RINGTONE: {
				// Each sound type first needs the write-settings permission, then the storage
				// permission, and then setRingtone does the work.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_WRITE_STORAGE_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_STORAGE_RINGTONE, track);
					}
				}
				return true;
			}

			case MENU_GROUP_SET_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_WRITE_STORAGE_NOTIFICATION, track);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_STORAGE_NOTIFICATION, track);
					}
				}
				return true;
			}

			case MENU_GROUP_SET_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_WRITE_STORAGE_ALARM, track);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_STORAGE_ALARM, track);
					}
				}
				return true;
			}

			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.trackAt(track);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							if (description.length() == 0)
								description = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			}

			// Queues a download that then starts playback. A PendingIntent asks the playback
			// service to play this index of this playlist, and it carries a second PendingIntent
			// that makes the manager reload the playlist file. The cache service fires it when the
			// download finishes; without a binding the same request goes by a DOWNLOAD intent.
			case MENU_GROUP_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.trackAt(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
						// Two fresh request codes from RequestCodes.next keep these PendingIntents
						// apart from others that point at the same service with different extras.
						final int startRequestCode = RequestCodes.next();

						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent contentIntent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.audio.action.PLAY", null, this, AudioService.class);
						contentIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TRACK_INDEX", track);
						contentIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							contentIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						contentIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PLAYLIST_MANAGER_PREFIX", Audio465806_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							contentIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TITLE", title);
						Intent loadIntent = Audio465806_PlaylistManager.createLoadIntent(this, "Audio465806_playlist.json");
						contentIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent startPendingIntent = PendingIntent.getService(this, startRequestCode, contentIntent, 0);
						if (startPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, startPendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY_INTENT", startPendingIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}

			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.trackAt(track);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.streamInfo.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			}

			case MENU_GROUP_REMOVE_FILE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.trackAt(track);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}

			// A download can be cancelled only while the cache says QUEUED or DOWNLOADING. The
			// cancel intent goes to FileDownloader with the URI, a timestamp and the name of the
			// open cache file.
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.trackAt(track);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;
						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
							// only queued or running downloads can be cancelled
							if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
								Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", uri);
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(intent);
							}
						}
					}
				}
				return true;
			}

			// If the service is on this playlist and the index is playable, the service seeks to 0
			// and the cached position is reset. Otherwise only the cached position is reset. The
			// list is redrawn when either happened.
			case MENU_GROUP_SEEK_TO_BEGINNING: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(track)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.uriAt(track), 0);
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.uriAt(track), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// Stop and pause act only when the service holds this playlist and the index is
			// playable. The menu event counts as handled in either case.
			case MENU_GROUP_STOP: {
				boolean matches = false;
				if (audioService != null && playlist != null)
					matches = playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(track);
				if (matches) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}

			case MENU_GROUP_PAUSE: {
				boolean matches = false;
				if (audioService != null && playlist != null)
					matches = playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(track);
				if (matches) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}

			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME: {
				playTrack(track);
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Ids of the two dialogs managed through showDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear the flag, so a recreated screen does not treat
						// the dialog as still open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling aborts the running loader and drops the pending item. removeDialog
				// discards the dialog, so the next showDialog builds a new one and onPrepareDialog
				// starts a new fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The framework calls this on every showDialog for a managed dialog. That is why the info
	 * views are filled and the fetch is started here rather than when the dialog is created.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View titleView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, server status and description follow the same rule:
				// heading, divider and text are shown only when the field is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (titleView != null)
						titleView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null)
						titleView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				titleView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (titleView != null)
						titleView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null)
						titleView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				titleView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (titleView != null)
						titleView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null)
						titleView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (titleView != null)
						titleView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null)
						titleView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				titleView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (titleView != null)
						titleView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (titleView != null)
						titleView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				// With no pending item, the dialog is removed on the next turn of the handler loop
				// instead of during its own prepare call.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}
				if (item.streamInfo.isLiveStream()) {
					// A URI that failed last time is not fetched again: the dialog goes straight
					// to empty info.
					if (!hasNewHtml(item.uri)) {
						showTrackInfoFor(item, PlaylistInfo.empty());
						return;
					}

					pendingTrackInfoItem = item;
					FetchTask.Listener fetchListener = new FetchTask.Listener() {
						@Override
						public void onTaskComplete(PlaylistInfo info) {
							if (info == null) {
								// A null result marks this URI as bad, so the next request for it
								// skips the network.
								lastBadHtml = item.uri;
								info = PlaylistInfo.empty();
							}
							showTrackInfoFor(item, info);
						}
					};
					FetchTask fetchTask = new FetchTask(fetchListener);
					currentTask = fetchTask;
					fetchTask.execute(new String[]{item.uri});
					return;
				}

				// local asset or file
				pendingTrackInfoItem = item;
				AssetLoadTask.Listener loadListener = new AssetLoadTask.Listener() {
					@Override
					public void onTaskComplete(PlaylistInfo info) {
						showTrackInfoFor(item, info);
					}
				};
				if (item.isAsset()) {
					AssetLoadTask assetTask = new AssetLoadTask(loadListener);
					currentTask = assetTask;
					try {
						// The asset descriptor is opened on the calling thread. An IOException
						// drops the pending state and posts removal of the dialog plus an error
						// toast.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(item.assetPath(playlist.folder))});
					} catch (IOException ex) {
						ex.printStackTrace();
						currentTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio465806.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				// Anything that is neither a live stream nor an asset is read as a file from its
				// URI.
				FileLoadTask fileTask = new FileLoadTask(loadListener);
				currentTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				break;
			}
		}
	}

	/**
	 * Clears the task state straight away, then on the handler removes the progress dialog, fills
	 * the info fields, resets the scroll and shows the info dialog, whose onPrepareDialog puts the
	 * fields into the views.
	 */
	void showTrackInfoFor(AudioItem item, PlaylistInfo info) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// The running loader is cancelled, so its completion cannot show a dialog on this finished
		// screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Permission request codes, also stored as pendingRequestCode values and mapped to ringtone
	 * types both here and in onRequestPermissionsResult.
	 */
	private static final int REQ_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQ_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQ_WRITE_STORAGE_ALARM = 3;

	private void requestStoragePermission(int requestCode, int item) {
		// The request is recorded before asking, so the asynchronous permission answer and the
		// rationale dialog can find it.
		pendingRequestCode = requestCode;
		pendingItemIndex = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The permission is requested with pendingRequestCode, which holds
								// the requestCode recorded above unless it has since been cleared.
								ActivityCompat.requestPermissions(Audio465806.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With the permission already held, the sound is set at once and the pending request
			// is cleared.
			switch (requestCode) {
				case REQ_WRITE_STORAGE_RINGTONE: {
					setRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQ_WRITE_STORAGE_NOTIFICATION: {
					setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQ_WRITE_STORAGE_ALARM: {
					setRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Records the request, then offers the system screen where the app can be allowed to change
	 * settings. The user's return arrives in onActivityResult with REQ_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingItemIndex = item;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.tiyarty09.dev786971.app893457"));
						startActivityForResult(i, REQ_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for ringtones. Each failure shows its own toast. When all pass, SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		// Any other storage state than mounted refuses all three sound types.
		boolean canDoIt = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!canDoIt) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index))
				audioItem = playlist.trackAt(index);
			if (audioItem != null) {
				if (!audioItem.streamInfo.isLiveStream()) {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 (M) there is no runtime grant for writing settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// returns true by default for pre-M devices, you don't need the permission granted
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissal without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		// cancel button shares the click listener
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// started from another screen does not move these controls.
			if (!isCurrentPlaylist())
				return;

			if ("com.mivorio.tiyarty09.dev786971.app893457.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.STATE");
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws for
				// anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Playing: {
						updateProgress();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					// Preparing shows the new track's title and rewinds the bar and time to zero.
					// Paused makes the time blink.
					case Preparing: {
						if (audioService != null)
							setTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}

					// Stopped clears the title unless the no_track placeholder is already shown.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitle("");
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// Moves the bar and the time label to the position the service reports.
					int seekPosition = intent.getIntExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While stopped with a real title on
				// screen, the title is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				setTitle(trackTitle);
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. It is true when a service is bound
				// and it has no playlist or one that matches the current local playlist. A service
				// playing another playlist is therefore not handed this one.
				boolean serviceTakesPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist newPlaylist = Audio465806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The new playlist takes the current modes, which come from the preferences,
					// so loading does not undo the user's choices.
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					setPlaylistInline(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgress();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old file falls back to building the playlist again.
				expandPlaylist();
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that no save is made here, because the
				// expansion request asked the manager to save.
				boolean serviceTakesPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist newPlaylist = Audio465806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					setPlaylistInline(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				endRefreshAnimation();
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistManagerStatus constant. Only an expansion
				// error stops the refresh animation.
				String statusString = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							endRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * On connect, a service with no playlist or an empty one receives the local playlist without
	 * autostart. A service already holding a matching playlist gives its instance to this screen,
	 * so both share one index and one state, and the adapter switches to it. Then the launch index
	 * is played if one is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateProgress();
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// The launch index is played once and then cleared, so later reconnections do not
				// play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * -1 means no launch track is waiting.
	 */
	private int autoPlayTrack = -1;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Switches for the context-menu sound and share entries and for the share action in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	/**
	 * Makes the shared cache file current. A different named cache is saved and released first; an
	 * open but unnamed cache, or none, is simply replaced by opening the shared file. The booleans
	 * passed to openCache differ between those cases.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;

			AudioCacheService cacheService = audioCacheService;
			if (PLAYLIST_CACHE_FILENAME.length() > 0) {
				// switch to the shared cache, saving and releasing the one currently open
				if (cacheService.cache != null) {
					if (!PLAYLIST_CACHE_FILENAME.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.openCache(PLAYLIST_CACHE_FILENAME, true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.releaseCache(cacheService.currentFilename);
							cacheService.openCache(PLAYLIST_CACHE_FILENAME, false);
						}
					}
				} else {
					cacheService.openCache(PLAYLIST_CACHE_FILENAME, false);
				}
			}
			// If this screen's own cache file exists and is not the current one, AudioCacheLoader
			// merges it into the current cache and deletes it.
			if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, CACHE_FILENAME)
					&& !CACHE_FILENAME.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FILENAME", CACHE_FILENAME);
				intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * The task switches the current time between visible and invisible. startTimeBlink schedules
	 * it, and stopTimeBlink removes it and leaves the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Moves the bar to the service's position, where -1 means none and shows 0:00, and posts
	 * itself again after 1000 ms only while the service is playing, so the cycle ends when
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null)
				return;
			if (progressBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					progressBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					progressBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String genre = audioItem.genre;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				// Example: title "Blue", album "A", no artist, genre "Jazz" gives "Blue (A,
				// Jazz)". A remote item then gets a space and its URI added. A track without a
				// title uses its URI instead, and the result is wrapped in listening_to.
				if (hasAlbum || hasArtist || hasGenre) {
					// Title (Album, Artist, Genre)
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasGenre)
							text += ", " + genre;
					} else if (hasArtist) {
						text += artist;
						if (hasGenre)
							text += ", " + genre;
					} else if (hasGenre)
						text += genre;
					text += ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			} else {
				text = audioItem.uri;
				if (text == null || text.length() == 0)
					text = "";
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Publishes a shell playlist carrying the id, modes and owner to the manager through its
	 * static setter, then sends the four resource ids and the file name. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and the animation started here ends in that receiver.
	 */
	private void expandPlaylist() {
		// we have a playlist to expand
		Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio465806_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.defaultPlayMode = getPlaylistMode();
		builder.defaultRepeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio465806_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465806_track_files);
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465806_track_titles);
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465806_track_descriptions);
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465806_track_types);
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.FILENAME", "Audio465806_playlist.json");
		// After expanding, the manager also saves the file, which is why onStop and the EXPANDED
		// receiver skip their own save.
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		beginRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds. The
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.action.LOAD", null, this, Audio465806_PlaylistManager.class);
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.FILENAME", "Audio465806_playlist.json");
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The first call creates the adapter, with this screen as both click and context-menu
	 * listener; later calls only swap its playlist. The list then scrolls to the position saved by
	 * saveListState, defaulting to 0.
	 */
	private void updateRecyclerAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null || audioService == null)
			return;

		// The launch track is played only when the service is active or paused on another
		// playlist. Either way the launch index is used up.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingAutoPlay) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}

		pendingAutoPlay = false;
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles the cache records for each track with the files on disk and with the playback
	 * state, off the UI thread. It returns whether any record changed, and onPostExecute redraws
	 * the list when one did.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Screen whose playlist and services are read. It must be set before execute, since
		 * doInBackground dereferences it.
		 */
		Audio465806 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only storage still counts, because files only need to exist, not be
				// written.
				boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean hasWifi = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current;
					if (isPlaying)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();

					// The loop checks isCancelled on each pass, so cancel(true) from onStop ends
					// it early.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.trackAt(i);
						if (audioItem == null)
							continue;

						String path = audioItem.uri;
						boolean isCurrentTrack = false;
						// URIs are normalised and compared ignoring case to find the track the
						// service is on.
						if (current != null && audioItem.uri != null && current.uri != null)
							isCurrentTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem item = activity.audioCacheService.getCacheItem(path);
							// A cached flag with no file, or with no storage, is cleared. A
							// DOWNLOADED record that is not flagged gets the flag when its file
							// exists, or status NONE when it does not.
							if (item.cached) {
								if (!(hasStorage && activity.cachedFileExists(item.filename))) {
									activity.audioCacheService.setCacheFlag(path, false);
									changed = true;
								}
							} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (hasStorage && activity.cachedFileExists(item.filename)) {
									activity.audioCacheService.setCacheFlag(path, true);
								} else {
									activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus status = item.status;
							// On Wi-Fi, a QUEUED downloadable track that is not a live stream
							// starts downloading. A PLAYING or STREAMING record that is not the
							// service's current track becomes STOPPED.
							if (hasWifi && status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream())
									activity.audioCacheService.downloadFile(audioItem.uri);
							} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!isPlaying || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// Only the service's current track gets a playback status: STREAMING or
						// PLAYING while playing, PAUSED while paused, and no change otherwise.
						if (!isPlaying || !isCurrentTrack)
							continue;

						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming())
								activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
							else
								activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
						} else {
							if (!activity.audioService.isPaused())
								continue;
							activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
						}
						changed = true;
					}
				} else {
					// Without a playback service, only the file checks are made.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.trackAt(i);
						if (audioItem == null)
							continue;

						String path = audioItem.uri;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem item = activity.audioCacheService.getCacheItem(path);
							if (item.cached) {
								if (hasStorage && activity.cachedFileExists(item.filename))
									continue;
								activity.audioCacheService.setCacheFlag(path, false);
							} else {
								if (item.status != CacheItem.CacheStatus.DOWNLOADED)
									continue;
								if (hasStorage && activity.cachedFileExists(item.filename)) {
									activity.audioCacheService.setCacheFlag(path, true);
								} else {
									activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean boolResult = (Boolean) result;
			if (isCancelled())
				return;
			if (boolResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise checks for the file at
	 * the cache service's path.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track the service is on.
	 * With no old playlist in the service it just sets the new one.
	 */
	private void setPlaylistInline(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.reset();
			boolean matches = true;
			// The screen's playlist field, already set to the new playlist by the receivers, is
			// compared with the service's playlist field by field. The same object counts as a
			// match.
			if (playlist != oldPlaylist) {
				if (playlist != null) {
					matches = ObjectUtils.equal(oldPlaylist.loadMode, playlist.loadMode);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.playlistId, playlist.playlistId);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.defaultRepeatMode, playlist.defaultRepeatMode);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.folder, playlist.folder);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.playMode, playlist.playMode);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.title, playlist.title);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.repeatMode, playlist.repeatMode);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.startIndex, playlist.startIndex);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.tracks, playlist.tracks);
					if (matches)
						matches = ObjectUtils.equal(oldPlaylist.shuffleOrder, playlist.shuffleOrder);
				} else {
					matches = false;
				}
			}
			// When the fields differ but the old playlist still matches the new one, the playing
			// track is carried over; when it does not match, the service keeps its playlist.
			if (!matches) {
				if (!oldPlaylist.matches(newPlaylist))
					return;
				int oldCurrentIndex = oldPlaylist.currentIndex();
				// The old index is kept if the track there is the service's current item.
				// Otherwise the new list is searched, first with equals and then by URI ignoring
				// case, and the index is set only when the result is valid.
				if (oldCurrentIndex == -1 || !AudioItem.sameTrack(oldPlaylist.trackAt(oldCurrentIndex), audioService.getCurrentItem())) {
					// find the service's current track in the new playlist
					oldCurrentIndex = -1;
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (newPlaylist.tracks != null) {
							for (int i = 0, count = newPlaylist.tracks.size(); i < count; ++i) {
								if (current.equals(newPlaylist.tracks.get(i))) {
									oldCurrentIndex = i;
									break;
								}
							}
						}
						if (oldCurrentIndex == -1) {
							String uri = current.uri;
							if (newPlaylist.tracks != null && uri != null) {
								for (int i = 0, count = newPlaylist.tracks.size(); i < count; ++i) {
									AudioItem item = newPlaylist.tracks.get(i);
									if (uri.equalsIgnoreCase(item.uri)) {
										oldCurrentIndex = i;
										break;
									}
								}
							}
						}
					}
				}

				if (newPlaylist.isValidIndex(oldCurrentIndex))
					newPlaylist.setIndex(oldCurrentIndex);
			}
			// The new playlist takes the service's playback state so the controls read the same
			// state from either object.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Sets the local index, then reads the item through the adapter's playlist. With an item and a
	 * service, it hands over the playlist without autostart and sends PLAY with the index.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setIndex(index);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.trackAt(index) : null) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes updateProgress fetch the new track's title.
			titleView = null;
			// Not bound yet: the same intent is used to bind, with serviceStarting set so onStop
			// releases the pending bind.
			if (!serviceBound) {
				serviceStarting = true;
				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * True only with a service reference and a local playlist that matches the service's playlist.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * False for a null URI and for the URI that failed last time.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * For null or empty info, the title is the track title alone. Otherwise the info's description
	 * is added after a blank line, and the server status block lists online or offline (status not
	 * 0 means online), current and unique listeners, peak, maximum and bitrate. The description
	 * comes from the audio item.
	 */
	void showTrackInfo(AudioItem audioItem, PlaylistInfo info) {
		String title = "";
		String album = "";
		String artist = "";
		String year = "";
		String shoutcast = "";
		if (info == null || info == PlaylistInfo.empty()) {
			title = audioItem.title;
		} else {
			String newLine = System.getProperty("line.separator");
			title = audioItem.title;
			if (info.getDescription().length() > 0)
				title += newLine + newLine + info.getDescription();
			String statusString = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			shoutcast = statusString + newLine;
			shoutcast += (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) + newLine;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Empties the track info fields before another track's info fills them. The saved scroll goes
	 * too, so the dialog opens at the top as in showTrackInfoFor.
	 */
	static void clearTrackInfo(Audio465806 activity) {
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = null;
		activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = null;
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Refreshes the open track info dialog from the fields: showing a managed dialog again runs
	 * onPrepareDialog on it.
	 */
	static void updateTrackInfoViews(Audio465806 activity) {
		if (activity.showingTrackInfo)
			activity.showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Hook for listeners of the track info fields. This screen registers none, so it does nothing.
	 */
	static void notifyTrackInfoChanged(Audio465806 activity) {
	}

	/**
	 * The active shuffle mode is tinted with the primary colour; sequential shows the shuffle icon
	 * in the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode mode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and are told
	 * apart by primary versus accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the running refresh. Before the menu exists,
	 * the request is stored in refreshAnimating, which is also saved with the instance state.
	 */
	private void beginRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu built later does not start the animation.
	 */
	private void endRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.tiyarty09.dev786971.app893457.Audio465806.PlaylistManager.action.SAVE", null, this, Audio465806_PlaylistManager.class);
		intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.PlaylistManager.extra.FILENAME", "Audio465806_playlist.json");
		// The playlist is published to the manager before the SAVE intent is sent, so the manager
		// saves this object. It answers with PLAYLIST_SAVED or ERROR.
		Audio465806_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio465806.parentChecker.check(this, "material");
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private void saveListState() {
		if (layoutManager != null) {
			// Uses the first fully visible row, or 0 when none is (NO_POSITION), so the list can
			// scroll back to it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are on disk before the screen
					// stops.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The text views are looked up lazily and cached; nothing happens when the layout lacks them.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void resetProgress() {
		if (progressBar == null)
			progressBar = findViewById(R.id.seekbar);
		if (progressBar != null)
			progressBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Overloads Activity.setTitle for String arguments, so setTitle("...") in this class writes
	 * the track title view and records the text in statusText, not the window title.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * A missing TelephonyManager counts as telephony; otherwise any phone type other than NONE
	 * does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * The shared cache file that cacheConnection makes current; CACHE_FILENAME is this screen's
	 * own file, merged into it and deleted.
	 */
	static final String PLAYLIST_CACHE_FILENAME = "audio_cache.dat";
	static final String CACHE_FILENAME = "Audio465806_cache.dat";
	private PendingTask pendingTask;

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from the activity
	 * preferences used for list state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.tiyarty09.dev786971.app893457.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF; a stored name that is not a RepeatMode
	 * constant makes valueOf throw. The fallbacks below apply only if no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.PlayMode getPlaylistMode() {
		Playlist.PlayMode playMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			playMode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
		if (playMode == null) {
			if (playlist != null)
				playMode = playlist.playMode;
			else if (audioService != null)
				playMode = audioService.getPlayMode();
			else
				playMode = Playlist.PlayMode.SEQUENTIAL;
		}
		return playMode;
	}

	/**
	 * Sets the mode on the local playlist, reshuffling it for SHUFFLE, and on the service's
	 * playlist, then updates the indicator, stores the choice and shows the toast.
	 */
	private void setPlaylistMode(Playlist.PlayMode playMode, String toastString) {
		if (playlist != null) {
			playlist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE) {
				// reuse our shuffle order when it fits the service's playlist
				boolean needNewShuffleOrder = true;
				// The local shuffle order is copied when the service's list is empty or has the
				// same size; otherwise the service reshuffles. Example: local order of 5 with
				// service tracks 5 is copied; with 7 the service reshuffles.
				if (playlist != null && playlist.shuffleOrder != null) {
					if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 ||
						playlist.shuffleOrder.size() == servicePlaylist.tracks.size()) {
						// A new list is made so the two playlists do not share one order.
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						needNewShuffleOrder = false;
					}
				}

				if (needNewShuffleOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * choice and shows the toast when there is text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	private void showToast(String toastString) {
		if (toastString == null || toastString.length() == 0)
			return;

		// The toast is created once with empty text and then reused.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(toastString);
			toast.show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Exactly one of play and pause is shown: pause only while playing this screen's playlist,
	 * play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playState) {
		boolean isPlaying = playState && isCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up on every call. When the service is missing or on another playlist, it
	 * disables the bar and shows the no-track state.
	 */
	private void updateProgress() {
		progressBar = findViewById(R.id.seekbar);
		if (progressBar == null)
			return;

		if (audioService == null || !isCurrentPlaylist()) {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		progressBar.setEnabled(true);
		// With a loaded playlist the bar's maximum becomes the duration, and -1 for position or
		// duration shows 0:00. The progress updater is started while playing.
		if (audioService.isPlaylistLoaded()) {
			progressBar.setMax(audioService.getDuration());
			// The title is fetched again when the view was dropped, nothing is recorded yet, or
			// the placeholder is shown.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				String trackTitle = audioService.getTrackTitle();
				setTitle(trackTitle);
			}
			String currentTime = "";
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				progressBar.setProgress(currentPosition);
				currentTime = TimeFormatter.formatTime(currentPosition);
			} else {
				progressBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTime(currentTime);

			String totalTime = "";
			int totalTimeInt = audioService.getDuration();
			if (totalTimeInt != -1) {
				totalTime = TimeFormatter.formatTime(totalTimeInt);
			} else {
				totalTime = "0:00";
			}
			setTotalTime(totalTime);

			if (audioService.isPlaying())
				progressBar.postDelayed(progressUpdater, 1000);
		} else {
			progressBar.setProgress(0);
		}

		// A new listener is set on each call. A user drag seeks the service only when it holds
		// this playlist, but the time label follows the thumb either way.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser || audioService == null)
					return;

				if (isCurrentPlaylist())
					audioService.seekTo(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The running flag stops a second post while the blink is already scheduled.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Acts only once the time view has been found, and leaves the time visible.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Context-menu group ids; the group selects the action in onContextItemSelected, while the
	 * item id carries the track index.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SEEK_TO_BEGINNING = 18;
	private static final int MENU_GROUP_REMOVE_FILE = 19;
}
