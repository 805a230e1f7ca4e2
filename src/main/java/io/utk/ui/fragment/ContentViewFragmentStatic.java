/*
 * Shows the detail page for one upload: it inflates a fixed layout, adapts the visible sections to
 * the numeric content type, fills them from a Content object, and handles download, like, report,
 * share, edit, delete and visibility actions. load() wires the click listeners, runs initLayout,
 * fills the views with whatever content is already held, and then getContentObject fetches a fresh
 * copy. That fetch's callback fills the views again and starts the embedded comments, the version
 * list and the recommendations. thisContent, contentType and contentId are the shared state behind
 * every step, and each asynchronous callback checks isLiving() before it touches views. A
 * Handler-driven screenshot slideshow is paused and resumed with the fragment lifecycle.
 */
package io.utk.ui.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.analytics.ContentType;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.content.model.Version;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.adapter.ScreenshotsFragmentPagerAdapter;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.comments.CommentListFragment;
import io.utk.ui.features.contentview.ShareContentFragment;
import io.utk.ui.features.contentview.adapter.RecommendedContent;
import io.utk.ui.features.contentview.adapter.RecommendedContentAdapter;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ShareUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewExtensionsKt;
import io.utk.util.ViewUtils;
import io.utk.widget.DownloadView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Content view.
 * Shows screenshots if available, has comments, their name etc.
 */
public class ContentViewFragmentStatic extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Holds the recommended uploads. Only initRecommendedContent gives it an adapter, and a
	 * visible container with a non-null adapter is how that method tells the list is already
	 * loaded.
	 */
	private RecyclerView verticalRecyclerView;
	private View verticalRecyclerViewContainer;
	
	/**
	 * Versions fetched by initAvailableVersions. The list is created on first use and then
	 * appended to, and after sorting its first element is handed to the download view as the
	 * latest version.
	 */
	private List<Version> versionList;
	
	/**
	 * Numeric type code that drives the switch in initLayout, the API URLs and the accent colours.
	 * A value of 0 makes actionBarColor fall back to the held content's own type.
	 */
	private int contentType;
	/**
	 * Used with contentType to fetch and act on the upload. load() discards thisContent when its
	 * id differs from this value.
	 */
	private long contentId;
	/**
	 * Last known content. It can be null until the fetch in getContentObject delivers it, and most
	 * click handlers dereference it, so they depend on the content having loaded.
	 */
	private Content thisContent;
	
	//Layouts
	private ViewGroup contentLayout;
	private View headerBackground;
	private ViewGroup modifyContainer;
	private ViewGroup downloadsContainer;
	private ViewGroup likeContainer;
	private ViewGroup viewsContainer;
	private ViewGroup rankContainer;
	private View videoContainer;
	private ViewGroup commentsContainer;
	private ViewGroup descriptionContainer;
	private ViewGroup additionalContainer;
	/**
	 * Server card. It stays null until initLayout calls initServerLayout for type 4, and
	 * canUseServerLayout checks it before any server field is filled.
	 */
	private ViewGroup serverInfoLayout;
	
	//Progress
	private NumberProgressBar pbContentProgress;
	
	//Text Views
	private TextView tvName;
	private TextView tvCreator;
	private TextView tvDescription;
	private TextView tvTargetVersion;
	/**
	 * The parent of this view is hidden as a whole for types 3, 4 and 7.
	 */
	private TextView tvProgress;
	private TextView tvRank;
	private TextView tvLike;
	private TextView tvResolution;
	private TextView tvCreated;
	private TextView tvUpdated;
	private TextView tvViews;
	private TextView tvDownloads;
	/**
	 * The server views from here on are looked up only in initServerLayout, so they remain null
	 * for every other type.
	 */
	private TextView tvServerSoftware;
	private TextView tvServerVersionSupport;
	private TextView tvServerMotd;
	private TextView tvServerStatus;
	private TextView tvServerIp;
	
	//Images
	private ImageView ivRank;
	private ImageView ivLikeHeart;
	private ImageView ivVideoThumbnail;
	private ImageView ivVideoOverlay;
	private ImageView ivServerBanner;
	
	//Buttons
	private Button btnGet;
	private Button btnFollow;
	private Button btnShare;
	private Button btnEdit;
	private Button btnVisibility;
	private Button btnDelete;
	private Button btnReport;
	private Button btnServerPlayers;
	private Button btnServerPlugins;
	
	/**
	 * When both the handler and the runnable are set, a slideshow exists. doSlideShow uses this to
	 * avoid starting a second one, and the lifecycle methods use it to pause and resume the
	 * slides.
	 */
	private Handler screenshotSlideHandler;
	private Runnable screenshotSlideRunnable;
	
	/**
	 * Takes the type and id from the content itself, so the content must be non-null here. The
	 * values go straight into fields rather than into fragment arguments, so after the fragment is
	 * recreated only the saved-state restore in onCreate brings them back.
	 */
	@DebugLog
	public static ContentViewFragmentStatic newInstance(Content content) {
		ContentViewFragmentStatic cvf = new ContentViewFragmentStatic();
		cvf.thisContent = content;
		cvf.contentType = content.getContentType();
		cvf.contentId = content.getId();
		return cvf;
	}
	
	/**
	 * Allows null content with an explicit type and id, as the recommendation click does. load()
	 * then fetches the upload by that type and id.
	 */
	@DebugLog
	public static ContentViewFragmentStatic newInstance(Content content, int contentType, long contentId) {
		ContentViewFragmentStatic cvf = new ContentViewFragmentStatic();
		cvf.thisContent = content;
		cvf.contentType = contentType;
		cvf.contentId = contentId;
		return cvf;
	}
	
	@Override
	public CharSequence actionBarTitle() {
		return null;
	}
	
	@Override
	public CharSequence actionBarSubTitle() {
		return null;
	}
	
	/**
	 * Picks the stored type first, then the held content's type, then DEFAULT_COLOR. For example,
	 * with a type of 0 and a loaded content, the colour comes from the content's type.
	 */
	@Override
	public int actionBarColor() {
		if (contentType != 0) {
			return getColor(contentType);
		} else if (thisContent != null) {
			return getColor(thisContent.getContentType());
		} else {
			return DEFAULT_COLOR;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On a fresh start the values set by newInstance are kept as they are.
		if (savedInstanceState == null) {
			return; //fragment not restored
		}
		
		// This prefix must match the one in onSaveInstanceState exactly, character for character,
		// or the saved content is never found.
		final String BUNDLE_KEY_PREFIX = "ContentViewFragmentStatis:";
		// The instanceof test already fails for null, so a saved Content is the only thing that
		// restores the object and resets the type and id from it.
		if (savedInstanceState.getSerializable(BUNDLE_KEY_PREFIX + "Content") != null && //check if content was saved
				savedInstanceState.getSerializable(BUNDLE_KEY_PREFIX + "Content") instanceof Content) {
			thisContent = (Content) savedInstanceState.getSerializable(BUNDLE_KEY_PREFIX + "Content");
			contentType = thisContent.getContentType();
			contentId = thisContent.getId();
		}
		// Type and id are stored separately, so they survive even if no content had loaded yet.
		// When they are present they override the values just taken from the restored content.
		if (savedInstanceState.containsKey("ContentViewFragmentStatic:ContentType") && //check if ID and type was saved
				savedInstanceState.containsKey("ContentViewFragmentStatic:ContentId")) {
			contentType = savedInstanceState.getInt("ContentViewFragmentStatic:ContentType");
			contentId = savedInstanceState.getLong("ContentViewFragmentStatic:ContentId");
		}
	}
	
	@Override
	@DebugLog
	public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up views here. Listeners and data are applied later in load(), which relies
		// on every one of these fields being assigned first.
		View v = inflater.inflate(R.layout.layout_content_view_static, container, false);
		
		//Layouts
		contentLayout = v.findViewById(R.id.layout_view_content_layout);
		headerBackground = v.findViewById(R.id.layout_view_content_header_background);
		modifyContainer = v.findViewById(R.id.layout_view_content_modification_container);
		downloadsContainer = v.findViewById(R.id.layout_view_content_downloads_container);
		likeContainer = v.findViewById(R.id.layout_view_content_like_container);
		viewsContainer = v.findViewById(R.id.layout_view_content_views_container);
		rankContainer = v.findViewById(R.id.layout_view_content_rank_container);
		videoContainer = v.findViewById(R.id.layout_view_content_video_container);
		descriptionContainer = v.findViewById(R.id.layout_view_content_description_container);
		commentsContainer = v.findViewById(R.id.layout_view_content_comment_container);
		additionalContainer = v.findViewById(R.id.layout_view_content_additional_container);
		// Each call inflates a new view, so the old card reference must be cleared.
		// initServerLayout inflates a fresh card whenever this field is null.
		serverInfoLayout = null; //server card belongs to the previous view, inflate it again
		
		//Progress
		pbContentProgress = v.findViewById(R.id.layout_view_content_progress);
		
		//Text Views
		tvName = v.findViewById(R.id.layout_view_content_name);
		tvCreator = v.findViewById(R.id.layout_view_content_creator);
		tvDescription = v.findViewById(R.id.layout_view_content_description);
		tvTargetVersion = v.findViewById(R.id.layout_view_content_designed_for);
		tvProgress = v.findViewById(R.id.layout_view_content_progress_text);
		tvRank = v.findViewById(R.id.layout_view_content_creator_rank_name);
		tvLike = v.findViewById(R.id.layout_view_content_like);
		tvResolution = v.findViewById(R.id.layout_view_content_resolution);
		tvCreated = v.findViewById(R.id.layout_view_content_created);
		tvUpdated = v.findViewById(R.id.layout_view_content_updated);
		tvViews = v.findViewById(R.id.layout_view_content_views);
		tvDownloads = v.findViewById(R.id.layout_view_content_downloads);
		
		//Images
		ivRank = v.findViewById(R.id.layout_view_content_creator_rank_badge);
		ivLikeHeart = v.findViewById(R.id.layout_view_content_like_icon);
		ivVideoThumbnail = v.findViewById(R.id.layout_view_content_video_thumbnail);
		ivVideoOverlay = v.findViewById(R.id.layout_view_content_video_thumbnail_overlay);
		
		//Buttons
		btnGet = v.findViewById(R.id.layout_view_content_btn_get);
		btnFollow = v.findViewById(R.id.layout_view_content_btn_follow);
		btnShare = v.findViewById(R.id.layout_view_content_btn_share);
		btnEdit = v.findViewById(R.id.layout_view_content_btn_edit);
		btnDelete = v.findViewById(R.id.layout_view_content_btn_delete);
		btnVisibility = v.findViewById(R.id.layout_view_content_btn_visibility);
		btnReport = v.findViewById(R.id.layout_view_content_btn_report);
		
		/*
		 * RecyclerViews
		 */
		RecyclerView horizontalRecyclerView = v.findViewById(R.id.layout_view_content_horizontal_recycler_view);
		
		verticalRecyclerView = v.findViewById(R.id.layout_view_content_vertical_recycler_view);
		verticalRecyclerViewContainer = v.findViewById(R.id.layout_view_content_vertical_recycler_view_container);
		
		// Animates visibility and layout changes inside contentLayout, but only when animations
		// are enabled.
		if (Constants.ENABLE_ANIMATIONS) {
			ViewUtils.enableLayoutTransitions(contentLayout);
		}
		
		return v;
	}
	
	@Override
	public void onPrimaryUserChanged(LoggedInUser user) {
		// Forwards an account switch to the embedded comment list so it can refresh for the new
		// user. Nothing happens until initComments has added that fragment.
		if (!isLiving()) {
			return;
		}
		
		//Update the comment fragment
		//noinspection ConstantConditions
		Fragment commentFragment = getChildFragmentManager().findFragmentById(R.id.layout_view_content_comment_fragment_container);
		if (commentFragment instanceof CommentListFragment) {
			((CommentListFragment) commentFragment).onPrimaryUserChanged(user);
		}
	}
	
	@Override
	@DebugLog
	public void load() {
		// Returns at once when isLiving() reports false, leaving all views unwired.
		if (!isLiving()) {
			return;
		}
		
		final long startTime = System.currentTimeMillis();
		
		// Tints the header, the progress bar, its text and the progress wheel with the colour for
		// the current type.
		headerBackground.setBackgroundColor(getColor(contentType));
		pbContentProgress.setReachedBarColor(getColor(contentType));
		pbContentProgress.setProgressTextColor(getColor(contentType));
		setProgressWheelColor(getColor(contentType));
		
		/*
		 * Click Listeners
		 */
		ViewUtils.ripple(downloadsContainer).setOnClickListener(this);
		ViewUtils.ripple(likeContainer).setOnClickListener(this);
		ViewUtils.ripple(rankContainer).setOnClickListener(this);
		ViewUtils.ripple(tvCreator).setOnClickListener(this);
		ViewUtils.ripple(ivVideoOverlay).setOnClickListener(this);
		
		// A long press on the like area opens the list of users who liked the upload, which
		// onLongClick handles.
		likeContainer.setOnLongClickListener(this);
		
		//Comments
		commentsContainer.setOnClickListener(this);
		
		//Get button
		ViewCompat.setElevation(btnGet, getResources().getDimensionPixelSize(R.dimen.elevation_generic));
		ViewUtils.ripple(btnGet).setOnClickListener(this);
		ViewUtils.ripple(btnFollow).setOnClickListener(this);
		ViewUtils.ripple(btnShare).setOnClickListener(this);
		ViewUtils.ripple(btnEdit).setOnClickListener(this);
		ViewUtils.ripple(btnDelete).setOnClickListener(this);
		ViewUtils.ripple(btnVisibility).setOnClickListener(this);
		ViewUtils.ripple(btnReport).setOnClickListener(this);
		
		// Discards content that was handed in for a different id so it is never shown; the fetch
		// below then loads the matching upload.
		if (thisContent != null) {
			if (thisContent.getId() != contentId) {
				thisContent = null; //content from a different ID, reset it
			}
		}
		// The order matters. initLayout sets the per-type visibility and creates the server card
		// before populateViews fills it, and populateViews shows the held data before
		// getContentObject replaces it with fresh data.
		initLayout();
		populateViews(); //first populate fields with data we have (can be null)
		getContentObject(); //load/refresh content
		
		// Lets the user select the text of the name, the description and the creator, using the
		// hosting activity.
		setupSelectableTextViews();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Removes the pending slide so it cannot fire while the fragment is stopped; onResume
		// posts it again.
		if (screenshotSlideHandler != null && screenshotSlideRunnable != null) {
			screenshotSlideHandler.removeCallbacks(screenshotSlideRunnable);
		}
	}
	
	@Override
	public void onDetach() {
		// Asks the screenshot adapter to release its pages before the fragment detaches. Any
		// failure, such as the pager or adapter not having the expected type, is logged instead of
		// thrown.
		try {
			if (getView() != null) {
				ScreenshotsFragmentPagerAdapter screenshotAdapter = (ScreenshotsFragmentPagerAdapter) ((ViewPager) getView().findViewById(R.id.layout_view_content_screenshot_viewpager)).getAdapter();
				if (screenshotAdapter != null) {
					screenshotAdapter.destroy();
				}
			}
		} catch (Exception e) {
			LogUtils.log(ContentViewFragmentStatic.class, "Failed to clear Screenshot ViewPager", e);
		}
		
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clears every queued message and then posts the next slide with a fresh 4000 ms delay, so
		// resuming never leaves two slides queued.
		if (screenshotSlideHandler != null && screenshotSlideRunnable != null) {
			screenshotSlideHandler.removeCallbacksAndMessages(null);
			screenshotSlideHandler.postDelayed(screenshotSlideRunnable, 4000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the slideshow; the handler and runnable stay set, so onResume can restart it.
		if (screenshotSlideHandler != null && screenshotSlideRunnable != null) {
			screenshotSlideHandler.removeCallbacks(screenshotSlideRunnable);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the content object, which may be null, together with the type and id under the
		// keys that onCreate reads back.
		super.onSaveInstanceState(outState);
		
		final String BUNDLE_KEY_PREFIX = "ContentViewFragmentStatis:";
		//Save as serializable Object
		outState.putSerializable(BUNDLE_KEY_PREFIX + "Content", thisContent);
		
		//Also save ContentType and ID to still be able to fetch content if it didn't fully load yet or for whatever reason
		outState.putInt("ContentViewFragmentStatic:ContentType", contentType);
		outState.putLong("ContentViewFragmentStatic:ContentId", contentId);
	}
	
	@Override
	public boolean onAddContentClick() {
		// Requires a current user, a current account and at least one logged-in user; otherwise
		// the join dialog is shown. Both branches return true so the click counts as handled.
		if (utkActivity.currentUser == null || utkActivity.currentUserAccount == null || utkActivity.loggedInUsers == null || utkActivity.loggedInUsers.isEmpty()) {
			//not logged in
			new JoinNowDialog(utkActivity, R.string.upload_error_login_first).show();
			return true;
		}
		
		// Opens the upload screen preset to this page's content type.
		utkActivity.switchFragments(AddContentTabs.newInstance(contentType));
		return true;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Every click plays a pulse on the tapped view first, when animations are enabled.
		if (Constants.ENABLE_ANIMATIONS) {
			YoYo.with(Techniques.Pulse).playOn(v);
		}
		
		switch (v.getId()) {
			// Tapping the download counter behaves like pressing the get button, including a
			// second pulse, this time on the button.
			case R.id.layout_view_content_downloads_container:
				onClick(btnGet);
				break;
			case R.id.layout_view_content_btn_get:
				getContent();
				break;
			case R.id.layout_view_content_btn_edit:
				editContent();
				break;
			case R.id.layout_view_content_btn_visibility:
				changeContentVisibility();
				break;
			case R.id.layout_view_content_btn_follow:
				followUser();
				break;
			case R.id.layout_view_content_btn_share:
				// Share needs loaded content; before the content loads, the tap is ignored.
				if (thisContent != null) {
					utkActivity.switchFragments(ShareContentFragment.newInstance(thisContent));
				}
				break;
			case R.id.layout_view_content_btn_delete:
				deleteContent();
				break;
			case R.id.layout_view_content_btn_report:
				reportContent();
				break;
			case R.id.layout_view_content_like_container:
				likeContent();
				break;
			case R.id.layout_view_content_creator:
				//noinspection ConstantConditions
				if ((utkActivity.currentUserAccount == null) && (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0)) {
					new JoinNowDialog(utkActivity).show();
				} else {
					utkActivity.switchFragments(UserContentTabs.newInstance(thisContent.getCreatorUid(), thisContent.getCreatorName()), Long.toString(thisContent.getCreatorUid()));
				}
				break;
			case R.id.layout_view_content_rank_container:
				// Shows the ranks dialog for the creator's rank, so the content must already be
				// loaded.
				RanksAdapter.showRanksDialog(getActivity(), thisContent.getCreatorRank());
				break;
			case R.id.layout_view_content_comment_container:
				// Opens the comments on a page of their own; the embedded copy added in
				// initComments passes true instead of false.
				utkActivity.switchFragments(CommentListFragment.newInstance(thisContent, false));
				break;
			case R.id.layout_view_content_video_thumbnail_overlay:
				//Open video in browser
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + thisContent.getVideoId()));
				
				// Opens the upload's video as a YouTube short link built from its video id. If no
				// app can handle the link, the error is logged and a toast is shown.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LogUtils.log(ContentViewFragmentStatic.class, "No browser found to open url.", e);
					Toast.makeText(getContext(), "No browser installed.", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.layout_view_content_server_players:
				// The server buttons only make sense for server content; for any other content the
				// method returns before reading a status.
				if (thisContent == null || !(thisContent instanceof Server)) {
					return;
				}
				
				Server.Status serverStatus = ((Server) thisContent).getServerStatus();
				
				// Toggles the button text. When it still shows the collapsed label and there are
				// players, it becomes a heading with one player name per line. Otherwise it goes
				// back to the collapsed label with online and maximum counts, for example "VIEW
				// PLAYERS (3/20)", which lowercases to start with "view players", so the next tap
				// expands it again.
				if (!serverStatus.getPlayers().isEmpty() && (btnServerPlayers.getText().toString().toLowerCase().startsWith("view players"))) {
					String content = "<b>Players:</b>";
					for (Server.Player player : serverStatus.getPlayers()) {
						content = content + "<br>" + player.getName();
					}
					//noinspection deprecation
					btnServerPlayers.setText(Html.fromHtml(content));
				} else {
					//noinspection deprecation
					btnServerPlayers.setText(Html.fromHtml("<b>VIEW PLAYERS</b>") + " (" + serverStatus.getPlayersOnline() + "/" + serverStatus.getPlayersMax() + ")");
				}
				break;
			case R.id.layout_view_content_server_plugins:
				if (thisContent == null || !(thisContent instanceof Server)) {
					return;
				}
				
				Server.Status serverStatus1 = ((Server) thisContent).getServerStatus();
				
				// Same toggle for plugins. The collapsed label counts the plugins, for example
				// "VIEW PLUGINS (5)", and the expanded form lists one plugin name per line.
				if (!serverStatus1.getPlugins().isEmpty() && (btnServerPlugins.getText().toString().toLowerCase().startsWith("view plugins"))) {
					String plugins = "<b>Plugins:</b>";
					for (Server.Plugin plugin : serverStatus1.getPlugins()) {
						plugins = plugins + "<br>" + plugin.getName();
					}
					//noinspection deprecation
					btnServerPlugins.setText(Html.fromHtml(plugins));
				} else {
					//noinspection deprecation
					btnServerPlugins.setText(Html.fromHtml("<b>VIEW PLUGINS</b>") + " (" + serverStatus1.getPlugins().size() + ")");
				}
				break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.layout_view_content_like_container:
				// Builds the likers URL. Its %3$d placeholder is removed, type and id fill the
				// remaining ones, and only then is a literal %1$d appended, so String.format does
				// not consume it and UserListFragment can fill it later.
				utkActivity.switchFragments(UserListFragment.newInstance(actionBarColor(), 9, String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_LIKERS.replace("%3$d", ""), contentType, contentId) + "%1$d"));
				return true;
		}
		
		// Any other view leaves the long press unhandled.
		return false;
	}
	
	@DebugLog
	private void initLayout() {
		if (!isLiving()) {
			return;
		}
		
		// Hides the follow button unless accounts exist and a current account and user are both
		// set; otherwise it keeps its layout default.
		if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUserAccount == null || utkActivity.currentUser == null) {
			//not logged in
			btnFollow.setVisibility(View.GONE);
		}
		
		//Hide/Show/Change layout or layout items according to content type
		switch (contentType) {
			// Cases 1 to 7 are content type codes; only 3, 4 and 7 are named in this class (seeds,
			// servers and blog posts).
			case 1:
				btnGet.setVisibility(View.VISIBLE);
				tvTargetVersion.setVisibility(View.GONE);
				tvProgress.setVisibility(View.VISIBLE);
				pbContentProgress.setVisibility(View.VISIBLE);
				break;
			// Type 2 shows the target version next to the progress views. Type 6 below does not
			// touch it, so it keeps its layout default there.
			case 2:
				btnGet.setVisibility(View.VISIBLE);
				tvTargetVersion.setVisibility(View.VISIBLE);
				tvProgress.setVisibility(View.VISIBLE);
				pbContentProgress.setVisibility(View.VISIBLE);
				break;
			// Seeds and servers drop the download counter, the progress bar and the row that holds
			// the progress text, then relabel the get button for the action that getContent
			// performs for their type.
			case 3:
				//Seeds
				hideView(downloadsContainer);
				hideView(pbContentProgress);
				hideView((ViewGroup) tvProgress.getParent());
				
				btnGet.setVisibility(View.VISIBLE);
				btnGet.setText(R.string.content_view_seed_copy_button);
				break;
			case 4:
				//Servers
				hideView(downloadsContainer);
				hideView(pbContentProgress);
				hideView((ViewGroup) tvProgress.getParent());
				
				// Creates the server card here, before populateViewsForContent runs, so that
				// canUseServerLayout finds every server view in place.
				initServerLayout();
				
				btnGet.setVisibility(View.VISIBLE);
				btnGet.setText(R.string.content_view_server_save_button);
				break;
			case 5:
				btnGet.setVisibility(View.VISIBLE);
				tvProgress.setVisibility(View.VISIBLE);
				pbContentProgress.setVisibility(View.VISIBLE);
				tvTargetVersion.setVisibility(View.GONE);
				break;
			case 6:
				btnGet.setVisibility(View.VISIBLE);
				tvProgress.setVisibility(View.VISIBLE);
				pbContentProgress.setVisibility(View.VISIBLE);
				break;
			// Hiding both the get button and the download counter leaves getContent with no entry
			// point on this page for this type.
			case 7:
				//Blog posts: nothing to get
				hideView(downloadsContainer);
				hideView(pbContentProgress);
				hideView((ViewGroup) tvProgress.getParent());
				hideView(btnGet);
				break;
		}
		
		// Plays a bounce on the get button after a 4000 ms delay, whatever visibility this switch
		// gave it.
		if (Constants.ENABLE_ANIMATIONS) {
			YoYo.with(Techniques.Bounce).delay(4000).playOn(btnGet);
		}
	}
	
	/**
	 * Needs the hosting activity, so it does nothing while utkActivity is null.
	 */
	private void setupSelectableTextViews() {
		if (utkActivity == null) {
			return;
		}
		
		//noinspection ConstantConditions
		ViewExtensionsKt.makeSelectable(tvName, utkActivity);
		ViewExtensionsKt.makeSelectable(tvDescription, utkActivity);
		ViewExtensionsKt.makeSelectable(tvCreator, utkActivity);
	}
	
	@DebugLog
	private void initComments() {
		// Requires content, because the comment list is built from it.
		if (!isLiving() || thisContent == null) {
			return;
		}
		
		try {
			FragmentManager fm = getChildFragmentManager();
			// This runs after every successful fetch, so an existing comment fragment is kept
			// rather than replaced.
			if (fm.findFragmentById(R.id.layout_view_content_comment_fragment_container) != null) {
				LogUtils.logv(ContentViewFragmentStatic.class, "Comments fragment already inited.");
				return;
			}
			
			FragmentTransaction ft = fm.beginTransaction();
			// Tags the fragment with the content's toString(); the true flag selects the embedded
			// form.
			ft.replace(R.id.layout_view_content_comment_fragment_container, CommentListFragment.newInstance(thisContent, true), thisContent.toString());
			ft.commit();
		} catch (Exception e) {
			// A failing transaction, such as a commit after the state has been saved, is logged so
			// the page still works without comments.
			LogUtils.log(ContentViewFragmentStatic.class, "Failed to add CommentListFragment.", e);
		}
	}
	
	@DebugLog
	private void initAvailableVersions() {
		if (!isLiving() || thisContent == null) {
			return;
		}
		
		// Types 3 and 4 stop here, so their versionList stays null.
		if (contentType == 3 || contentType == 4) {
			LogUtils.log(ContentViewFragmentStatic.class, "No versions to load.");
			return; //Seeds and servers have no versions
		}
		
		// Requests the version list for this upload. The callback arrives later, so it checks
		// isLiving() again before touching anything.
		Ion.with(getActivity())
				.load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_VERSIONS, thisContent == null ? contentType : thisContent.getContentType(), thisContent == null ? contentId : thisContent.getId()))
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					@DebugLog
					public void onCompleted(Exception e, String result) {
						if (!isLiving()) {
							return;
						}
						
						if (e == null && !TextUtils.isEmpty(result)) {
							try {
								JSONObject mainObject = new JSONObject(result);
								// The reply needs success 1 and code 200; anything else shows the
								// server's message in an error alert.
								if (mainObject.getInt("success") != 1 || mainObject.getInt("code") != 200) {
									Helper.showErrorAlert(getActivity(), "No version to download found. Message: " + mainObject.optString("message"), null, true);
									return;
								}
								
								JSONArray versions = mainObject.getJSONArray("versions");
								// The list is created once and then appended to, so each call adds
								// the fetched versions to any that are already held.
								if (versionList == null) {
									versionList = new ArrayList<>();
								}
								
								for (int i = 0; i < versions.length(); i++) {
									JSONObject version = versions.getJSONObject(i);
									// Builds each Version from its JSON fields and converts the
									// upload timestamp to milliseconds. A missing key throws
									// JSONException, which aborts the loop and is handled below.
									Version ver = new Version(
											thisContent,
											version.getLong("versionId"),
											version.getLong("versionCode"),
											version.getString("versionName"),
											version.getString("md5"),
											version.getString("changelog"),
											version.getInt("size"),
											NumberUtils.getMillisecondsFromTimestamp(version.getString("uploaded")));
									versionList.add(ver);
								}
								
								if (!versionList.isEmpty()) {
									// Sorts with Version.VersionComparator. The first element
									// after sorting is bound to the download view, so a later
									// press on the get button downloads that version.
									Collections.sort(versionList, new Version.VersionComparator());
									
									final Version latestVersion = versionList.get(0);
									
									((DownloadView) contentLayout.findViewById(R.id.list_item_version_download_view)).setContentAndVersion(thisContent, latestVersion);
									
									//Show the file size on the button, except for content type 5
									if (thisContent.getContentType() != 5) {
										// Posts the label change to the button's queue and checks
										// isLiving() again there. The label becomes the download
										// string followed by the size in parentheses, formatted by
										// getHumanReadableByteCount.
										btnGet.post(new Runnable() {
											public void run() {
												if (!isLiving()) {
													return;
												}
												btnGet.setText(String.format("%s (%s)", getSafeString(R.string.generic_download), NumberUtils.getHumanReadableByteCount(latestVersion.getSize(), true)));
											}
										});
									}
								}
							} catch (NullPointerException | JSONException e1) {
								// NullPointerException is caught together with JSON errors, for
								// example when the download view lookup returns null.
								LogUtils.log(ContentViewFragmentStatic.class, "Failed to get versions list.", e1);
								Helper.showErrorAlert(getActivity(), "Failed to get versions list, " + e1.getLocalizedMessage(), e1, true);
							}
						} else {
							//Failed
							LogUtils.log(ContentViewFragmentStatic.class, "Failed to get versions list.", e);
							Helper.showErrorAlert(getActivity(), e != null ? e.getMessage() : "No Error Message.", e, true);
						}
					}
				});
	}
	
	@DebugLog
	private void initRecommendedContent() {
		// Recommendations are requested only for type 1.
		if (!isLiving() || contentType != 1) {
			return;
		}
		
		// Skips the request when the list is already shown with an adapter, since this method runs
		// after every fetch.
		if (verticalRecyclerViewContainer.getVisibility() == View.VISIBLE && verticalRecyclerView.getAdapter() != null) {
			return; //Already loaded
		}
		
		Ion.with(getActivity())
				.load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_RECOMMENDATIONS, thisContent == null ? contentType : thisContent.getContentType(), thisContent == null ? contentId : thisContent.getId()))
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					@DebugLog
					public void onCompleted(Exception e, String result) {
						if (!isLiving()) {
							return;
						}
						
						if (e == null && !TextUtils.isEmpty(result)) {
							try {
								JSONObject mainObject = new JSONObject(result);
								if (mainObject.getInt("success") == 1 && mainObject.getInt("code") == 200) {
									JSONArray content = mainObject.getJSONArray("content");
									ArrayList<RecommendedContent> recommendedContents = new ArrayList<>();
									for (int i = 0; i < content.length(); i++) {
										JSONObject contentObject = content.getJSONObject(i);
										// Every item needs all the listed fields and at least one
										// screenshot. Calling getString(0) on an empty screenshots
										// array throws JSONException, which drops the whole list.
										RecommendedContent recommendedContent = new RecommendedContent(
												thisContent == null ? contentType : thisContent.getContentType(),
												contentObject.getLong("id"),
												contentObject.getString("name"),
												contentObject.getString("description"),
												contentObject.getLong("creator_uid"),
												contentObject.getString("creator"),
												contentObject.getInt("creator_rank"),
												contentObject.getJSONArray("screenshots").getString(0),
												contentObject.getInt("views"),
												contentObject.getInt("rating"),
												contentObject.getInt("featured"),
												contentObject.getInt("status"),
												NumberUtils.getMillisecondsFromTimestamp(contentObject.getString("created_at")));
										recommendedContents.add(recommendedContent);
									}
									
									if (!recommendedContents.isEmpty()) {
										RecommendedContentAdapter adapter = new RecommendedContentAdapter(recommendedContents, 1);
										// A tap opens a new page with null content and the item's
										// type and id, so that page fetches the item itself. The
										// id string is the fragment tag, and the view is also
										// counted in analytics.
										adapter.setClickListener(new Function1<RecommendedContent, Unit>() {
											@Override
											public Unit invoke(RecommendedContent content) {
												if(!isLiving()) {
													return null;
												}
												utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, content.getContentType(), content.getId()), Long.toString(content.getId()), true);
												final ContentType contentType = ContentUtil.getContentType(content.getContentType());
												UTKApplication.getInstance().getAnalytics2().trackRecommendedView(contentType);
												return null;
											}
										});
										final LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getActivity());
										
										// Turning nested scrolling off lets the list scroll with
										// the outer page. setHasFixedSize(false) lets the list's
										// size change as its content changes.
										verticalRecyclerView.setNestedScrollingEnabled(false);
										verticalRecyclerView.setLayoutManager(verticalLayoutManager);
										verticalRecyclerView.setHasFixedSize(false);
										verticalRecyclerView.setAdapter(adapter);
										verticalRecyclerViewContainer.setVisibility(View.VISIBLE);
										// Sends a "Recommended Content"/"Show" analytics event,
										// but only once the list is actually shown.
										UTKApplication analyticsApp = utkActivity.utkApplication;
										HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
										eventBuilder.setCategory("Recommended Content");
										eventBuilder.setAction("Show");
										analyticsApp.sendTrackerEvent(eventBuilder.build());
										// Returning here skips the hiding code below; every other
										// path falls through to it.
										return;
									} else {
										LogUtils.log(ContentViewFragmentStatic.class, "Content recommendations are empty");
									}
								} else {
									//Status not 1. Doesn't matter in this case, so just ignore it.
									LogUtils.log(ContentViewFragmentStatic.class, "No content recommendations found");
								}
							} catch (NullPointerException | JSONException e1) {
								//Doesn't matter in this case, so just ignore it.
								LogUtils.log(ContentViewFragmentStatic.class, "Failed to get content recommendations", e1);
							}
						} else {
							LogUtils.log(ContentViewFragmentStatic.class, "Failed to get content recommendations", e);
						}
						
						// Every failure or empty result ends here. Hiding the section and clearing
						// the adapter also means the early check at the top of this method will
						// not treat the list as loaded.
						verticalRecyclerViewContainer.setVisibility(View.GONE);
						verticalRecyclerView.setAdapter(null);
					}
				});
	}
	
	@DebugLog
	private void setUpYouTubePlayerFragment() {
		// Shows the video section only when content exists, the creator's rank is at least 4, the
		// video id is non-null, not the text "null" and not empty, the status is nonzero, and the
		// YouTube app is installed. If any test fails, the section is hidden.
		if (thisContent == null || thisContent.getCreatorRank() < 4 || thisContent.getVideoId() == null || thisContent.getVideoId().equals("null") || TextUtils.isEmpty(thisContent.getVideoId()) || thisContent.getStatus() == 0 || !AppUtils.isYouTubeInstalled(getActivity())) {
			videoContainer.setVisibility(View.GONE);
			return;
		}
		
		// After showing the section, loads the video's thumbnail from YouTube's image host, scaled
		// to fill the view and centre-cropped.
		videoContainer.setVisibility(View.VISIBLE);
		
		//Load and set thumbnail
		Picasso.get()
				.load(String.format(Constants.STRING_FORMAT_LOCALE, "http://img.youtube.com/vi/%1$s/0.jpg", thisContent.getVideoId()))
				.fit().centerCrop()
				.into(ivVideoThumbnail);
	}
	
	/**
	 * Loads the content from the server, unless it is already present and the API is under high load.
	 */
	private void getContentObject() {
		// Fetches when no content is held or API_STATUS is below 2; otherwise it keeps the held
		// content. For example, with content held and API_STATUS at 3 no request is sent, but
		// comments, versions and recommendations are still started.
		if (thisContent == null || utkActivity.utkApplication.API_STATUS < 2) {
			//Show loading layout if there's no content yet, fetch new content
			if (thisContent == null) {
				// The loading layout appears only when there is nothing to show yet; a refresh of
				// held content leaves the current views on screen.
				showProgress(true);
			}
			
			GetContent getContent = new GetContent();
			getContent.setLoadListener(new GetContentListener() {
				@Override
				public void loadFinished(Exception e, Object object) {
					if (!isLiving()) {
						return;
					}
					
					// Any result that is not a Content is treated as an invalid response, and its
					// text is shown in the error view.
					if (object instanceof Content) {
						thisContent = (Content) object;
						
						// Fills the views with the fresh data, then starts the parts that depend
						// on it. Comments and recommendations each skip themselves when they are
						// already present.
						populateViews(); //populate or update all fields with (new) data
						//Load subfragments
						initComments();
						initAvailableVersions();
						initRecommendedContent();
					} else {
						showError(true, "Received invalid Server Response.\n\n" + object.toString());
						return;
					}
				}
				
				@Override
				public void error(Exception e, int errorCode, String errorMessage) {
					if (!isLiving()) {
						return;
					}
					
					// The error code and message go both to the log and to the error view.
					String logMessage = "Error Code: " + errorCode + "\nError Message: " + errorMessage + "\n";
					LogUtils.log(getClass(), logMessage, e);
					
					showError(true, logMessage);
				}
				
				@Override
				public void empty() {
					if (!isLiving()) {
						return;
					}
					
					showEmpty(true);
				}
			});
			// When there is no current user, the request sends uid 0 and a null token.
			getContent.getSingleContent(utkActivity, contentType, contentId, utkActivity.currentUser == null ? 0 : utkActivity.currentUser.getUid(), utkActivity.currentUser == null ? null : utkActivity.currentUser.getToken());
		} else {
			//Content already present and the API is under high load, keep the present data
			LogUtils.log(ContentViewFragmentStatic.class, "Not loading content from server because of high load.");
			//Load the rest: comments, versions and recommendations
			initComments();
			initAvailableVersions();
			initRecommendedContent();
		}
	}
	
	@DebugLog
	private void populateViews() {
		// Returns early when there is no content, which is why load() can call this before the
		// fetch has finished.
		if (!isLiving() || thisContent == null) {
			return;
		}
		
		//Show whole layout if not shown already
		showMain(true);
		
		//Populate detail views with type-specific data
		getView().post(new Runnable() {
			@Override
			public void run() {
				// This code runs later from the root view's queue, so liveness, the view and the
				// content are all checked again before any field is filled.
				if (!isLiving() || getView() == null || thisContent == null) {
					return;
				}
				
				//Show buttons depending on if it's our own or not
				//noinspection ConstantConditions
				if (UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()) != null) {
					//all except visibility
					modifyContainer.setVisibility(View.VISIBLE);
					// The creator's own logged-in account gets edit and delete, but never
					// visibility.
					btnEdit.setVisibility(View.VISIBLE);
					btnDelete.setVisibility(View.VISIBLE);
					btnVisibility.setVisibility(View.GONE);
				} else {
					// For other users, the highest permission level held by any logged-in account
					// decides: 10 shows all three buttons, 9 shows edit and visibility, and 8
					// shows visibility only. With none of these, the container keeps its layout
					// visibility.
					if (!UserPermissions.getUsersWithPermission(utkActivity, 10).isEmpty()) {
						//all
						modifyContainer.setVisibility(View.VISIBLE);
						btnEdit.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.VISIBLE);
						btnVisibility.setVisibility(View.VISIBLE);
					} else if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
						//all except delete
						modifyContainer.setVisibility(View.VISIBLE);
						btnEdit.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.GONE);
						btnVisibility.setVisibility(View.VISIBLE);
					} else if (!UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
						//visibility only
						modifyContainer.setVisibility(View.VISIBLE);
						btnEdit.setVisibility(View.GONE);
						btnDelete.setVisibility(View.GONE);
						btnVisibility.setVisibility(View.VISIBLE);
					}
				}
				
				//Set creator rank
				Picasso.get()
						.load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, thisContent.getCreatorRank()))
						.placeholder(R.drawable.ic_launcher_actionbar)
						.fit()
						.into(ivRank);
				
				// The rank badge image above is loaded by rank number with a placeholder; this
				// line sets the rank's name from the activity's resources.
				tvRank.setText(thisContent.getCreatorRankName(getActivity()));
				
				// Makes the content visible again, since the loading and error layouts may have
				// replaced it.
				contentLayout.setVisibility(View.VISIBLE);
				
				// Re-enables liking, which likeContent disables while its request is running.
				likeContainer.setEnabled(true);
				// Liked content gets the type colour, bold text and a filled heart; otherwise the
				// text is gray and the heart is an outline.
				if (thisContent.isLiked()) {
					tvLike.setTextColor(getColor(thisContent.getContentType()));
					tvLike.setTypeface(tvLike.getTypeface(), Typeface.BOLD);
					ivLikeHeart.setImageResource(R.drawable.ic_heart_filled_24dp);
					ivLikeHeart.setColorFilter(getColor(contentType));
				} else {
					tvLike.setTextColor(getResources().getColor(R.color.tertiary_gray));
					tvLike.setTypeface(tvLike.getTypeface(), Typeface.NORMAL);
					ivLikeHeart.setImageResource(R.drawable.ic_heart_outline_24dp);
				}
				tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
				
				// Sets the name only when it differs from the shown text. For servers,
				// populateViewsForContent later replaces it with the HTML name.
				if (!thisContent.getName().contentEquals(tvName.getText())) {
					tvName.setText(thisContent.getName());
				}
				tvCreator.setText(thisContent.getCreatorName().toUpperCase());
				
				// Renders the HTML description through ViewUtils and passes it the type colour.
				ViewUtils.setTextViewHTML(utkActivity, getColor(thisContent.getContentType()), tvDescription, thisContent.getDescriptionHtml());
				
				tvCreated.setText(getString(R.string.content_view_created_at, TimeAgo.using(thisContent.getTimeCreated())));
				tvCreated.setVisibility(View.VISIBLE);
				
				// Shows the later of the update and creation times. For example, an update time
				// equal to or earlier than the creation time falls back to the creation time.
				tvUpdated.setText(thisContent.getTimeUpdated() > thisContent.getTimeCreated() ? TimeAgo.using(thisContent.getTimeUpdated()) : TimeAgo.using(thisContent.getTimeCreated()));
				tvDownloads.setText(NumberUtils.getHumanReadableCount(thisContent.getDownloads()));
				tvViews.setText(NumberUtils.getHumanReadableCount(thisContent.getViews()));
				
				//Screenshot slideshow
				if (thisContent.getStatus() != 0 && thisContent.getScreenshots() != null && !thisContent.getScreenshots().isEmpty() && getView() != null) {
					// The slideshow needs a nonzero status and at least one screenshot. For
					// removed content it is hidden here, and the overlay added below covers the
					// area.
					getView().findViewById(R.id.layout_view_content_screenshot_container).setVisibility(View.VISIBLE);
					ViewPager screenshotSlideShow = getView().findViewById(R.id.layout_view_content_screenshot_viewpager);
					screenshotSlideShow.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager(), thisContent));
					// Keeps every screenshot page alive, so swiping never rebuilds one.
					screenshotSlideShow.setOffscreenPageLimit(thisContent.getScreenshots().size());
					screenshotSlideShow.setPageTransformer(true, new StackTransformer());
					// doSlideShow starts the timer only once; later calls here keep the running
					// timer.
					doSlideShow(screenshotSlideShow);
					UnderlinePageIndicator dots = getView().findViewById(R.id.layout_view_content_screenshot_indicator);
					dots.setFadeDelay(Integer.MAX_VALUE); //keeps the indicator from fading out
					dots.setViewPager(screenshotSlideShow);
				} else if (getView() != null) {
					//hide slideshow
					getView().findViewById(R.id.layout_view_content_screenshot_container).setVisibility(View.GONE);
				}
				
				// The removed overlay, the video section and the type-specific fields run after
				// the shared fields, all in the same posted task.
				initContentRemovedOverlayLayout();
				setUpYouTubePlayerFragment();
				populateViewsForContent();
			}
		});
	}
	
	@DebugLog
	private void populateViewsForContent() {
		// Chooses the branch by the runtime class of the content, not by contentType.
		if (thisContent instanceof Map) {
			//Map stuff: progress
			Map map = (Map) thisContent;
			pbContentProgress.setProgress(map.getProgress());
			tvProgress.setText(getString(R.string.content_view_progress, map.getProgress()));
		} else if (thisContent instanceof Mod) {
			
			//Mod stuff: progress and target version
			Mod mod = (Mod) thisContent;
			pbContentProgress.setProgress(mod.getProgress());
			tvProgress.setText(getString(R.string.content_view_progress, mod.getProgress()));
			tvTargetVersion.setText(getString(R.string.content_view_target_version, mod.getTargetVersion()));
		} else if (thisContent instanceof Seed) {
			
			//Seed stuff
			Seed seed = (Seed) thisContent;
		} else if (thisContent instanceof Server && canUseServerLayout()) {
			// Server fields are filled only when canUseServerLayout confirms the card was created,
			// which happens when initLayout ran with type 4.
			Server server = (Server) thisContent;
			Server.Status serverStatus = server.getServerStatus();
			
			//noinspection deprecation
			tvName.setText(server.getNameHtml());
			// The server's HTML name, set just above, replaces the plain name from populateViews.
			tvServerSoftware.setText(serverStatus.getSoftware());
			tvServerVersionSupport.setText(serverStatus.getVersionSupport());
			
			boolean isOnline = serverStatus.isOnline();
			// The status line shows the uppercase online or offline string in green or red.
			if (isOnline) {
				tvServerStatus.setText(getString(R.string.generic_online).toUpperCase());
				tvServerStatus.setTextColor(getResources().getColor(R.color.server_online_green));
			} else {
				tvServerStatus.setText(getString(R.string.generic_offline).toUpperCase());
				tvServerStatus.setTextColor(getResources().getColor(R.color.server_offline_red));
			}
			
			// The message-of-the-day view is made visible only when the text is non-empty;
			// otherwise it keeps its layout visibility.
			if (!TextUtils.isEmpty(serverStatus.getMotd())) {
				tvServerMotd.setText(serverStatus.getMotd());
				tvServerMotd.setVisibility(View.VISIBLE);
			}
			// Joins the IP and the port with a colon. The two button labels below are the
			// collapsed forms that the toggle in onClick recognises.
			tvServerIp.setText(String.format("%s:%s", server.getIp(), server.getPort()));
			
			//noinspection deprecation
			btnServerPlayers.setText(Html.fromHtml("<b>VIEW PLAYERS</b>") + " (" + serverStatus.getPlayersOnline() + "/" + serverStatus.getPlayersMax() + ")");
			//noinspection deprecation
			btnServerPlugins.setText(Html.fromHtml("<b>VIEW PLUGINS</b>") + " (" + serverStatus.getPlugins().size() + ")");
			
			//Load Banner
			if (server.getBanner() != null && !TextUtils.isEmpty(server.getBanner())) {
				// Without a banner, the image view is removed from the layout instead of showing
				// an empty image.
				Picasso.get()
						.load(server.getBanner())
						.centerCrop()
						.fit()
						.into(ivServerBanner);
			} else {
				ivServerBanner.setVisibility(View.GONE);
			}
		} else if (thisContent instanceof Skin) {
			Skin skin = (Skin) thisContent;
			
			//Skin stuff: progress
			pbContentProgress.setProgress(skin.getProgress());
			tvProgress.setText(getString(R.string.content_view_progress, skin.getProgress()));
		} else if (thisContent instanceof TexturePack) {
			TexturePack texturePack = (TexturePack) thisContent;
			
			//Texture Pack stuff: progress, resolution and target version
			pbContentProgress.setProgress(texturePack.getProgress());
			tvProgress.setText(getString(R.string.content_view_progress, texturePack.getProgress()));
			// The resolution appears twice, so a value of 16 is shown as "16x16" inside the
			// resolution string.
			tvResolution.setText(getString(R.string.content_view_resolution, texturePack.getResolution() + "x" + texturePack.getResolution()));
			tvResolution.setVisibility(View.VISIBLE);
			tvTargetVersion.setText(getString(R.string.content_view_target_version, texturePack.getTargetVersion()));
		}
		
		showShowcaseOverlay();
	}
	
	private void getContent() {
		if (!isLiving()) {
			return;
		}
		
		// Chooses the action by the type code and casts thisContent to the matching class, so the
		// content must already be loaded when this runs.
		if (contentType == 3) {
			//Seed stuff: copy seed to clipboard
			AdUtils.showSomeAds(getActivity(), 0);
			// Copies the seed with the content's name as its label, then confirms with a toast
			// that shows the seed.
			Helper.copyToClipboard(getActivity(), thisContent.getName(), ((Seed) thisContent).getSeed());
			Toast.makeText(getActivity(), getString(R.string.content_seed_copy_success, ((Seed) thisContent).getSeed()), Toast.LENGTH_LONG).show();
		} else if (contentType == 4) {
			//Server stuff: add to local servers list
			UTKApplication.getInstance().getAnalytics2().trackServerSaved();
			AdUtils.showSomeAds(getActivity(), 0);
			Server server = (Server) thisContent;
			try {
				// Saves the server to the local list. A duplicate raises
				// ServerAlreadyExistsException and a storage failure raises IOException; each gets
				// its own message.
				LocalServer.addServer(new LocalServer(server, server.getId(), server.getName(), server.getIp(), server.getPort()));
				Toast.makeText(getActivity(), getString(R.string.content_server_add_success, server.getName()), Toast.LENGTH_LONG).show();
			} catch (LocalServer.ServerAlreadyExistsException e) {
				//Handle Duplicate
				Toast.makeText(getActivity(), R.string.content_server_add_error_duplicate, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Helper.showErrorAlert(getActivity(), getString(R.string.content_server_add_error, e.getLocalizedMessage()), e, true);
			}
		} else {
			//Download stuff.
			DownloadView downloadView = contentLayout.findViewById(R.id.list_item_version_download_view);
			// Every other type shows the download view, which initAvailableVersions bound to the
			// latest version, and starts its download.
			downloadView.setVisibility(View.VISIBLE);
			downloadView.download();
		}
	}
	
	private void editContent() {
		// Editors are the accounts holding permission 9, plus the creator's account when it is
		// logged in, so a creator can edit without that permission.
		if (!isLiving()) {
			return;
		}
		
		
		//Get users that can edit
		final ArrayList<LoggedInUser> allowedToEdit = UserPermissions.getUsersWithPermission(utkActivity, 9);
		//noinspection ConstantConditions
		if (UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()) != null) {
			//Add the creator to the mix
			//noinspection ConstantConditions
			allowedToEdit.add(UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()));
		}
		
		//Act accordingly to the amount of users
		if (allowedToEdit.isEmpty()) {
			// With no eligible account only a toast appears, and with exactly one, editing opens
			// as that account. With several, a list of names lets the user pick, and
			// setCancelable(false) stops the back key and outside taps from dismissing it.
			Toast.makeText(getActivity(), "You're not allowed to edit this upload.", Toast.LENGTH_LONG).show();
		} else if (allowedToEdit.size() == 1) {
			//Continue editing content with the one and only user
			//noinspection ConstantConditions
			EditContentTabs editContentTabs = EditContentTabs.newInstance(thisContent, allowedToEdit.get(0));
			utkActivity.switchFragments(editContentTabs);
		} else if (allowedToEdit.size() > 1) {
			//Build list of users
			String[] usernames = new String[allowedToEdit.size()];
			for (int i = 0; i < allowedToEdit.size(); i++) {
				usernames[i] = allowedToEdit.get(i).getName();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, usernames);
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!isLiving()) {
						return;
					}
					
					// The tapped row index matches the position in allowedToEdit, because the name
					// array was built in the same order.
					LoggedInUser editor = allowedToEdit.get(which);
					//noinspection ConstantConditions
					EditContentTabs editContentTabs = EditContentTabs.newInstance(thisContent, editor);
					utkActivity.switchFragments(editContentTabs);
				}
			});
			builder.show();
		}
		
	}
	
	private void deleteContent() {
		// Uses the same account selection as editing, but with permission 10 instead of 9.
		if (!isLiving()) {
			return;
		}
		
		//Get users that can delete
		final ArrayList<LoggedInUser> allowedToDelete = UserPermissions.getUsersWithPermission(utkActivity, 10);
		//noinspection ConstantConditions
		if (UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()) != null) {
			//Add the creator to the mix
			//noinspection ConstantConditions
			allowedToDelete.add(UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()));
		}
		
		//Act accordingly to the amount of users
		if (allowedToDelete.isEmpty()) {
			Toast.makeText(getActivity(), "You're not allowed to delete this upload.", Toast.LENGTH_LONG).show();
		} else if (allowedToDelete.size() == 1) {
			//Continue deleting content with the one and only user
			deleteContent(allowedToDelete.get(0));
		} else if (allowedToDelete.size() > 1) {
			//Build list of users
			String[] usernames = new String[allowedToDelete.size()];
			for (int i = 0; i < allowedToDelete.size(); i++) {
				usernames[i] = allowedToDelete.get(i).getName();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, usernames);
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!isLiving()) {
						return;
					}
					
					LoggedInUser activeUser = allowedToDelete.get(which);
					
					deleteContent(activeUser);
				}
			});
			builder.show();
		}
	}
	
	private void deleteContent(final LoggedInUser activeUser) {
		// Before asking for a reason, the chosen account is checked once more: only the creator or
		// an account of rank 10 or above may go on.
		if (!isLiving()) {
			return;
		}
		
		//noinspection ConstantConditions
		if ((activeUser.getUid() != thisContent.getCreatorUid()) && (activeUser.getRank() < 10)) {
			//not our content, not allowed to delete.
			Toast.makeText(getActivity(), "You're not allowed to delete this upload.", Toast.LENGTH_LONG).show();
			return;
		}
		
		//DeleteReason
		final FloatLabeledEditText editText = new FloatLabeledEditText(getActivity());
		// Limits the reason to 100 characters.
		editText.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		editText.setHint("Reason for deletion");
		
		//Message
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.generic_delete);
		builder.setContent("Why do you want to delete it?");
		builder.setPositiveText(R.string.generic_delete);
		builder.setPositiveColor(getResources().getColor(R.color.holo_red_light));
		builder.setNegativeText(R.string.generic_cancel);
		builder.setCustomView(editText);
		builder.setClickListener(new CustomDialog.ClickListener() {
			@Override
			public void onConfirmClick(DialogInterface which) {
				if (!isLiving()) {
					return;
				}
				// An empty field sends an empty reason instead of no reason at all.
				String deleteReasonString = Helper.isEmpty(editText) ? "" : editText.getTextString().trim();
				
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Deleting Content...");
				// The progress dialog cannot be cancelled, so the user waits until the request
				// completes.
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.setProgress(0);
				progressDialog.show();
				
				// Builds the delete URL from the page's type and id. The chosen account's uid and
				// token authorise the request.
				final String requestUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_DELETE, contentType, contentId);
				Ion.with(getActivity())
						.load(requestUrl)
						.progressDialog(progressDialog)
						.setMultipartParameter("delete_reason", deleteReasonString)
						.setMultipartParameter("me", Long.toString(activeUser.getUid()))
						.setMultipartParameter("token", activeUser.getToken())
						.asString()
						.setCallback(new FutureCallback<String>() {
							@Override
							@DebugLog
							public void onCompleted(Exception e, String result) {
								if (!isLiving()) {
									return;
								}
								
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.cancel();
								}
								
								// There are three outcomes. A JSON reply with success 1 and code
								// 200 leaves the page through back navigation. An HTML page is
								// shown as an error page with its URL. Anything else, including a
								// network failure, shows a generic alert.
								if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										
										if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200) {
											Toast.makeText(getActivity(), "Deleted", Toast.LENGTH_SHORT).show();
											utkActivity.onBackPressed();
										} else {
											Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nError Code: " + jsonObject.getInt("code"), null, true);
										}
									} catch (JSONException e1) {
										Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
									}
								} else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
									Helper.showErrorPage(getActivity(), requestUrl, result);
								} else {
									Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
								}
							}
						});
			}
			
			@Override
			public void onCancelClick(DialogInterface dialog) {
			
			}
		});
		builder.show();
	}
	
	private void changeContentVisibility() {
		// Only accounts holding permission 8 qualify here; unlike editing and deleting, the
		// creator is not added.
		if (!isLiving()) {
			return;
		}
		
		
		//Get users that can change the visibility
		final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(utkActivity, 8);
		
		//Act accordingly to the amount of users
		if (allowedToChange.isEmpty()) {
			Toast.makeText(getActivity(), "You're not allowed to change this upload visibility.", Toast.LENGTH_LONG).show();
		} else if (allowedToChange.size() == 1) {
			//Continue with the one and only user
			changeContentVisibility(allowedToChange.get(0));
		} else if (allowedToChange.size() > 1) {
			//Build list of users
			String[] usernames = new String[allowedToChange.size()];
			for (int i = 0; i < allowedToChange.size(); i++) {
				usernames[i] = allowedToChange.get(i).getName();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, usernames);
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!isLiving()) {
						return;
					}
					
					LoggedInUser moderator = allowedToChange.get(which);
					changeContentVisibility(moderator);
				}
			});
			builder.show();
		}
	}
	
	private void changeContentVisibility(final LoggedInUser user) {
		if (!isLiving()) {
			return;
		}
		
		// An account of rank 8 or above gets the moderation dialog; any other account gets a
		// toast.
		if (user.getRank() >= 8) {
			final String[] items = getResources().getStringArray(R.array.report_types);
			
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_moderate_content, null);
			
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle("Click on a reason to remove it");
			b.setView(dialogView);
			final AlertDialog dialog = b.create();
			
			// Add message
			final EditText etReason = dialogView.findViewById(R.id.dialog_moderate_content_et_message);
			
			ListView contentReportReasonListView = dialogView.findViewById(R.id.dialog_moderate_content_list);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
			contentReportReasonListView.setAdapter(adapter);
			contentReportReasonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					dialog.cancel();
					
					// The report type is the 1-based list position, so items[reportType - 1] is
					// the reason that was tapped; for example, position 0 gives type 1 and
					// items[0].
					final int reportType = position + 1;
					String reasonString = items[reportType - 1];
					String message = "ATTENTION:\nYour upload has been removed from the uploads listing and is no longer visible.\n\nReason for the removal:\n" + reasonString + "\n\n";
					
					String description = "";
					
					// Extra text, when present, goes into both the user-facing message and the
					// short description. For example, the reason "Spam" with the extra text "copy"
					// gives the description "Spam, copy".
					if (!TextUtils.isEmpty(etReason.getText().toString().trim())) {
						message = message + "Additional message:\n" + etReason.getText().toString().trim() + "\n\n";
						description = description + ", " + etReason.getText().toString().trim();
					}
					description = reasonString + description;
					
					message = message + "You may re-upload with the problems fixed.";
					
					LogUtils.log(ContentViewFragmentStatic.class, "Content removal message: " + message);
					
					// Passing true hides the upload; the request then sends a visibility of 0.
					changeContentVisibilityRequest(user, true, message, description);
				}
			});
			
			// Undo button.
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Make visible (If it has been removed before)", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The neutral button makes the upload visible again with a fixed comment and
					// an empty description.
					changeContentVisibilityRequest(user, false, "This upload has been added to listings again.", "");
				}
			});
			
			dialog.show();
		} else {
			Toast.makeText(getActivity(), "You're not allowed to change the visibility of this upload.", Toast.LENGTH_LONG).show();
		}
	}
	
	private void changeContentVisibilityRequest(final LoggedInUser user, boolean newState, final String commentMessage, final String logMessage) {
		if (!isLiving()) {
			return;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Removing submission...");
		// Unlike the delete dialog, this one can be cancelled by the user.
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);
		progressDialog.show();
		
		// The visibility parameter is 0 when newState is true and 1 when it is false. On success,
		// commentMessage is posted as a top-level comment, with parent 0, by the same account.
		final String requestUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_SET_VISIBILITY, contentType, contentId);
		Ion.with(getActivity())
				.load(requestUrl)
				.progressDialog(progressDialog)
				.setMultipartParameter("visibility", Integer.toString(newState ? 0 : 1))
				.setMultipartParameter("message", logMessage)
				.setMultipartParameter("me", Long.toString(user.getUid()))
				.setMultipartParameter("token", user.getToken())
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					@DebugLog
					public void onCompleted(Exception e, String result) {
						if (!isLiving()) {
							return;
						}
						
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						
						if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								
								// The visibility change counts as done only with success 1 and
								// code 200; otherwise the server message and code are shown.
								if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200) {
									Toast.makeText(getActivity(), "Upload removed, posting message", Toast.LENGTH_SHORT).show();
									//Post comment
									
									progressDialog.setMessage("Sending removal message...");
									// The same progress dialog is reused for the comment request
									// with a new message.
									progressDialog.show();
									
									Ion.with(getActivity())
											.load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENT_CREATE, thisContent.getContentType(), thisContent.getId()))
											.progressDialog(progressDialog)
											.setMultipartParameter("comment", commentMessage)
											.setMultipartParameter("parent", "0")
											.setMultipartParameter("me", Long.toString(user.getUid()))
											.setMultipartParameter("token", user.getToken())
											.asString()
											.setCallback(new FutureCallback<String>() {
												@Override
												@DebugLog
												public void onCompleted(Exception e, String result) {
													if (!isLiving()) {
														return;
													}
													
													if (progressDialog != null && progressDialog.isShowing()) {
														progressDialog.cancel();
													}
													
													if (e == null && !TextUtils.isEmpty(result)) {
														try {
															JSONObject jsonObject = new JSONObject(result);
															
															// Creating a comment expects success 1 with code
															// 201. Success 0 with code 429 means the account is
															// posting too fast.
															if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 201) {
																Toast.makeText(getActivity(), "Comment Posted", Toast.LENGTH_SHORT).show();
															} else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429) {
																Toast.makeText(getActivity(), "You're trying to comment too fast. Try again later.", Toast.LENGTH_LONG).show();
															} else {
																Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nCode: " + jsonObject.getString("code"), null, true);
															}
															
														} catch (JSONException e1) {
															LogUtils.log(ContentViewFragmentStatic.class, "Failed to post comment", e1);
															Helper.showErrorAlert(getActivity(), e1.getLocalizedMessage(), e1, true);
														}
													} else {
														LogUtils.log(ContentViewFragmentStatic.class, "Failed to post comment", e);
														Helper.showErrorAlert(getActivity(), e != null ? e.getMessage() : "No Error Message.", e, true);
													}
												}
											});
								} else {
									Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nError Code: " + jsonObject.getInt("code"), null, true);
								}
							} catch (JSONException e1) {
								Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
							}
						} else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
							Helper.showErrorPage(getActivity(), requestUrl, result);
						} else {
							Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
						}
					}
				});
	}
	
	private void reportContent() {
		if (!isLiving()) {
			return;
		}
		
		// Reporting needs loaded content and a fully logged-in user; otherwise the join dialog is
		// shown.
		if (thisContent == null || utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUserAccount == null || utkActivity.currentUser == null) {
			//not logged in
			new JoinNowDialog(utkActivity).show();
			return;
		}
		
		final String[] items = getResources().getStringArray(R.array.report_types);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.generic_report);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// The tapped reason's index becomes a 1-based report type; for example, the third
				// entry gives 3.
				final int reportType = which + 1;
				final FloatLabeledEditText etReport = new FloatLabeledEditText(getActivity());
				etReport.getEditText().setMinLines(4);
				etReport.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
				etReport.setHint("Describe why you want to report this upload");
				CustomDialog.Builder reportBuilder = new CustomDialog.Builder(getActivity());
				reportBuilder.setTitle("Describe objection");
				reportBuilder.setPositiveColor(-12876154);
				reportBuilder.setPositiveText(R.string.generic_report);
				reportBuilder.setNegativeText(R.string.generic_cancel);
				reportBuilder.setCustomView(etReport);
				reportBuilder.setClickListener(new CustomDialog.ClickListener() {
					@Override
					public void onConfirmClick(DialogInterface dialog) {
						// The reason may be empty and is sent as typed, apart from trimming. The
						// request uses the current user's uid and token.
						String reason = etReport.getTextString().trim();
						
						Ion.with(getActivity())
								.load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_REPORT, contentType, contentId))
								.setMultipartParameter("message", reason)
								.setMultipartParameter("reportType", Integer.toString(reportType))
								.setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
								.setMultipartParameter("token", utkActivity.currentUser.getToken())
								.asString()
								.setCallback(new FutureCallback<String>() {
									@Override
									@DebugLog
									public void onCompleted(Exception e, String result) {
										if (!isLiving()) {
											return;
										}
										
										if (e == null && !TextUtils.isEmpty(result)) {
											try {
												JSONObject jsonObject = new JSONObject(result);
												
												// Only the success flag is checked here, not the
												// code.
												if (jsonObject.getInt("success") == 1) {
													Toast.makeText(getActivity(), "Reported", Toast.LENGTH_SHORT).show();
												} else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429) {
													Toast.makeText(getActivity(), "You're trying to report too fast. Try again later.", Toast.LENGTH_LONG).show();
												} else {
													Helper.showErrorAlert(getActivity(), "Failed to report content", null, true);
												}
											} catch (JSONException exception) {
												Helper.showErrorAlert(getActivity(), "Failed to report content", exception, true);
											}
										} else {
											Helper.showErrorAlert(getActivity(), "Failed to report content", e, true);
										}
									}
								});
					}
					
					@Override
					public void onCancelClick(DialogInterface dialog) {
					
					}
				});
				reportBuilder.show();
			}
		});
		builder.setCancelable(true);
		// The reason list can be dismissed by the back key or by tapping outside it.
		AlertDialog alertDialog = builder.show();
		alertDialog.setCanceledOnTouchOutside(true);
	}
	
	private void likeContent() {
		if (!isLiving()) {
			return;
		}
		
		if (thisContent == null || utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUserAccount == null || utkActivity.currentUser == null) {
			//not logged in
			new JoinNowDialog(utkActivity).show();
			return;
		}
		
		// Disabled while the request runs so a second tap cannot send another like.
		likeContainer.setEnabled(false);
		
		// The same endpoint handles both liking and unliking; the reply's "liked" value reports
		// the new state.
		final String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_LIKE, contentType, contentId);
		
		Ion.with(getActivity())
				.load(url)
				.setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
				.setMultipartParameter("token", utkActivity.currentUser.getToken())
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					@DebugLog
					public void onCompleted(Exception e, String result) {
						if (!isLiving()) {
							return;
						}
						
						if (e == null && !TextUtils.isEmpty(result)) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int success = jsonObject.getInt("success");
								if (success == 1) {
									
									// The shown count is adjusted locally against the held rating
									// until the data is refreshed. For example, with a rating of
									// 10: held as liked, an unlike shows 9 and a like shows 10;
									// held as not liked, a like shows 11.
									if (jsonObject.getInt("liked") == 0) {
										//Removed like successfully
										ivLikeHeart.setImageResource(R.drawable.ic_heart_outline_24dp);
										ivLikeHeart.setColorFilter(getResources().getColor(R.color.tertiary_gray));
										
										tvLike.setTypeface(tvLike.getTypeface(), Typeface.NORMAL);
										tvLike.setTextColor(getResources().getColor(R.color.tertiary_gray));
										
										//Subtract one only if the content was liked before and the rating is greater 0
										if (thisContent.isLiked() && thisContent.getRating() > 0) {
											tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating() - 1));
										} else {
											tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
										}
										
										likeContainer.setEnabled(true);
										return;
									} else if (jsonObject.getInt("liked") == 1) {
										//Liked and saved successfully
										ivLikeHeart.setImageResource(R.drawable.ic_heart_filled_24dp);
										ivLikeHeart.setColorFilter(getColor(contentType));
										
										//Set number lift as feedback until data is refreshed
										tvLike.setTypeface(tvLike.getTypeface(), Typeface.BOLD);
										tvLike.setTextColor(getColor(thisContent.getContentType()));

										
										//Only add one if the content wasn't liked before.
										if (thisContent.isLiked()) {
											tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
										} else {
											tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating() + 1));
										}
										// After enabling the like area again, offers sharing,
										// passing the main screenshot only for type 5, and counts
										// the like locally.
										likeContainer.setEnabled(true);
										
										//show share dialog
										ShareUtils.showShareDialog(3, getActivity(), getString(R.string.share_dialog_body_like_generic), ShareUtils.getShareUrl(contentType, contentId, thisContent.getName()), contentType == 5 ? thisContent.getMainScreenshot() : null, null);
										
										//Track like
										trackLike();
										
										//Show a hint about the like reward until the user hides it
										if (!PreferenceUtils.getSavedBoolean(getActivity(), "hinz_contentview_diamonds_per_like")) {
											// The reward hint keeps appearing until its action
											// saves the preference flag; the 2 is passed into the
											// reward string.
											Snackbar snackbar = Snackbar.make(getView(), getString(R.string.content_view_like_reward, 2), Snackbar.LENGTH_LONG);
											snackbar.setAction(R.string.content_view_like_reward_dont_show_again, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													PreferenceUtils.save(getActivity(), "hinz_contentview_diamonds_per_like", true);
												}
											});
											snackbar.show();
										}
										return;
									} else {
										//Unknown like state
										ivLikeHeart.setImageResource(R.drawable.ic_heart_outline_24dp);
										ivLikeHeart.setColorFilter(getResources().getColor(R.color.holo_red_light));
										
										tvLike.setTypeface(tvLike.getTypeface(), Typeface.BOLD_ITALIC);
										tvLike.setTextColor(getResources().getColor(R.color.tertiary_gray));
									}
								} else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429) {
									Toast.makeText(getActivity(), R.string.content_view_like_error_rate_limit, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e1) {
								LogUtils.log(ContentViewFragmentStatic.class, "Failed to parse like response.", e1);
								Toast.makeText(getActivity(), "Failed to like upload.", Toast.LENGTH_LONG).show();
							}
						} else {
							LogUtils.log(ContentViewFragmentStatic.class, "Failed to perform like request.", e);
							Toast.makeText(utkActivity, "Failed to like upload.", Toast.LENGTH_LONG).show();
							
							tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
							tvLike.setTextColor(getResources().getColor(R.color.tertiary_gray));
						}
						
						// Reached by the unknown-state, rate-limit, other non-success, parse-error
						// and request-failure paths. These leave the like area disabled until
						// populateViews runs again.
						likeContainer.setEnabled(false);
					}
				});
	}
	
	private void followUser() {
		if (!isLiving()) {
			return;
		}
		
		// Switches the button to the following background and text colour.
		btnFollow.setBackgroundResource(R.drawable.btn_following);
		btnFollow.setTextColor(-12876154);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void doSlideShow(final ViewPager viewPager) {
		// Returns when the fragment is not alive or when both the handler and the runnable are
		// set, which means a slideshow already exists.
		if (!isLiving() || (screenshotSlideHandler != null && screenshotSlideRunnable != null)) {
			return; //Already running
		}
		
		screenshotSlideHandler = new Handler();
		screenshotSlideRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isLiving()) {
					return;
				}
				
				// Moves one page every 4000 ms and wraps from the last page to the first; for
				// example, with 3 screenshots, page 2 goes to page 0.
				if (viewPager.getCurrentItem() == thisContent.getScreenshots().size() - 1) {
					viewPager.setCurrentItem(0, true);
				} else {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				}
				
				// Clearing first keeps exactly one pending slide in the queue.
				screenshotSlideHandler.removeCallbacksAndMessages(null);
				screenshotSlideHandler.postDelayed(screenshotSlideRunnable, 4000);
			}
		};
		
		screenshotSlideHandler.removeCallbacksAndMessages(null);
		screenshotSlideHandler.postDelayed(screenshotSlideRunnable, 4000);
		
		// The first touch stops the timer and removes this listener. Returning false still lets
		// the pager handle the swipe. onResume can restart the slides later, because the handler
		// and runnable stay set.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isLiving()) {
					return false;
				}
				
				LogUtils.logv(getActivity().getClass(), "ViewPager touched, removing callbacks.");
				
				screenshotSlideHandler.removeCallbacks(screenshotSlideRunnable);
				
				//Stop the slideshow for good after the first touch
				viewPager.setOnTouchListener(null);
				
				return false;
			}
		});
	}
	
	private void trackLike() {
		// Adds one to the stored count of likes given.
		int likesGiven = UTKApplication.getInstance().getUserTracker().getLikesGiven();
		UTKApplication.getInstance().getUserTracker().setLikesGiven(likesGiven + 1);
	}

	/*
	Helper methods
	 */
	private void hideView(View view) {
		view.setVisibility(View.GONE);
	}
	
	@DebugLog
	private void initContentRemovedOverlayLayout() {
		// Runs only for content whose status is 0.
		if (!isLiving() || thisContent == null || thisContent.getStatus() != 0) {
			return;
		}
		
		// Hides the screenshots but keeps their space in the layout.
		getView().findViewById(R.id.layout_view_content_screenshot_viewpager).setVisibility(View.INVISIBLE);
		
		// Finding the overlay's id means it was already inflated, so repeated calls add it only
		// once.
		if(getView().findViewById(R.id.layout_view_content_overlay_removed) != null) {
			//already inited
			return;
		}
		
		//Load and init layout
		ViewGroup rootContent = getView().findViewById(R.id.layout_view_content_layout);
		((ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.layout_content_view_static_removed_overlay, rootContent, true)).bringToFront();
		
		// The overlay was inflated into the content layout just above. With attach set to true,
		// inflate returns that layout, so bringToFront raises the content layout itself.
		TextView tvRemoved = getView().findViewById(R.id.layout_view_content_tv_removed);
		tvRemoved.setVisibility(View.VISIBLE);
		if (Constants.ENABLE_ANIMATIONS) {
			YoYo.with(Techniques.Pulse).playOn(tvRemoved);
		}
		
		final ViewGroup overlayRemoved = getView().findViewById(R.id.layout_view_content_overlay_removed);
		overlayRemoved.setVisibility(View.VISIBLE);
		// 90% opacity and twice the generic elevation keep the overlay above the content.
		ViewCompat.setAlpha(overlayRemoved, 0.9f);
		ViewCompat.setElevation(overlayRemoved, getResources().getDimensionPixelSize(R.dimen.elevation_generic) * 2);
		Button showButton = getView().findViewById(R.id.layout_view_content_overlay_removed_btn_show);
		// The show button fades the overlay out downwards and removes it from the layout when the
		// animation ends. The screenshot pager stays invisible.
		ViewUtils.ripple(showButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (overlayRemoved.getVisibility() == View.VISIBLE) {
					YoYo.with(Techniques.FadeOutDown)
							.withListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									overlayRemoved.setVisibility(View.GONE);
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
									//Ignore
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
									//Ignore
								}
							})
							.playOn(overlayRemoved);
				}
			}
		});
	}
	
	@DebugLog
	private void initServerLayout() {
		if (!isLiving()) {
			return;
		}
		
		// Inflates the card once per view, because init resets this field to null.
		if (serverInfoLayout == null) {
			//Load and init layout
			ConstraintLayout rootContent = getView().findViewById(R.id.layout_view_content_layout);
			// Inflated without attaching and then added by hand, so the returned view is the card
			// itself and its id can be used in the constraint below.
			serverInfoLayout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.layout_content_view_static_card_server, rootContent, false);
			rootContent.addView(serverInfoLayout);
			
			//Place the recommendations below the server card
			ConstraintSet constraintSet = new ConstraintSet();
			// Cloning the current constraints keeps everything else in place; only the
			// recommendations' top edge is moved to the card's bottom.
			constraintSet.clone(rootContent);
			constraintSet.connect(R.id.layout_view_content_vertical_recycler_view_container,
					ConstraintSet.TOP,
					serverInfoLayout.getId(),
					ConstraintSet.BOTTOM);
			constraintSet.applyTo(rootContent);
			
			tvServerSoftware = serverInfoLayout.findViewById(R.id.layout_view_content_server_software);
			tvServerVersionSupport = serverInfoLayout.findViewById(R.id.layout_view_content_server_version_support);
			tvServerMotd = serverInfoLayout.findViewById(R.id.layout_view_content_server_motd);
			tvServerStatus = serverInfoLayout.findViewById(R.id.layout_view_content_server_status);
			tvServerIp = serverInfoLayout.findViewById(R.id.layout_view_content_server_ip);
			
			ivServerBanner = serverInfoLayout.findViewById(R.id.layout_view_content_server_banner);
			
			btnServerPlayers = serverInfoLayout.findViewById(R.id.layout_view_content_server_players);
			btnServerPlugins = serverInfoLayout.findViewById(R.id.layout_view_content_server_plugins);
			
			//Ripple effects and OnClickListeners
			ViewUtils.ripple(tvServerIp).setOnClickListener(this);
			ViewUtils.ripple(btnServerPlayers).setOnClickListener(this);
			ViewUtils.ripple(btnServerPlugins).setOnClickListener(this);
		}
	}
	
	private boolean canUseServerLayout() {
		// Every server view must exist. If any is null, this logs and returns false, and the
		// server fields are skipped.
		if (serverInfoLayout == null || tvServerSoftware == null || tvServerVersionSupport == null || tvServerMotd == null || tvServerStatus == null || tvServerIp == null || ivServerBanner == null || btnServerPlayers == null || btnServerPlugins == null) {
			LogUtils.log(ContentViewFragmentStatic.class, "Can't show server layout because one or more necessary views are null.");
			return false;
		}
		
		return true;
	}
	
	private void showShowcaseOverlay() {
		if (!isLiving()) {
			return;
		}
		
	}
}
