/*
 * Offers three ways to use a skin being created: send it to BlockLauncher, upload it and open the
 * minecraft.net skin page with the uploaded image, or write it into Minecraft PE's custom skin
 * file. newInstance stores the name and skin in fields. init builds the buttons and routes all
 * three clicks to onClick, and load shows a notice when BlockLauncher is missing. Every click
 * first saves the skin to a file and shows ads, then branches on the button. The upload path
 * continues in an asynchronous callback that checks the fragment is still alive before touching
 * the UI.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinApplyFragment extends BaseFragment {

	private String name;
	private CreateSkin skin;
	private TextView tvBlockLauncherMissing;
	private Button btnBlockLauncher;
	private Button btnMinecraftPe;
	private Button btnMinecraftNet;
	private ProgressDialog progressDialog;

	/**
	 * name and skin are set on the instance directly; onClick and load return early when either is
	 * null.
	 */
	public static SkinApplyFragment newInstance(String name, CreateSkin skin) {
		SkinApplyFragment f = new SkinApplyFragment();
		f.name = name;
		f.skin = skin;
		return f;
	}

	@Override
	public CharSequence actionBarTitle() {
		// The skin name fills the placeholder in the title string resource.
		return getString(R.string.skincreator_apply_title, name);
	}

	@Override
	public void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		if (menu == null) {
			return;
		}
		// Hides and disables the search item if one exists.
		if (itemSearch != null) {
			itemSearch.setEnabled(false);
			itemSearch.setVisible(false);
		}
	}

	@Override
	public int actionBarColor() {
		return 0xFF03A9F4;
	}

	@Override
	public CharSequence actionBarSubTitle() {
		return null;
	}

	@Override
	public View init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_apply_skin, container,
				false);
		tvBlockLauncherMissing = (TextView) view
				.findViewById(R.id.layout_apply_skin_blocklauncher_not_found);
		btnBlockLauncher = (Button) view
				.findViewById(R.id.layout_apply_skin_btn_blocklauncher);
		btnMinecraftPe = (Button) view
				.findViewById(R.id.layout_apply_skin_btn_minecraftpe);
		btnMinecraftNet = (Button) view
				.findViewById(R.id.layout_apply_skin_btn_minecraftnet);
		// The dialog is not cancelable, so the user cannot dismiss it during the upload; the
		// upload callback cancels it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);

		ViewUtils.ripple(btnBlockLauncher).setOnClickListener(this);
		ViewUtils.ripple(btnMinecraftPe).setOnClickListener(this);
		ViewUtils.ripple(btnMinecraftNet).setOnClickListener(this);

		return view;
	}

	@Override
	public boolean needsInternet() {
		return false;
	}

	@Override
	public boolean needsFailureLayout() {
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Returns when the fragment is no longer alive or no skin was supplied.
		if (!isLiving() || skin == null) {
			return;
		}

		final File skinFile;
		try {
			// Saving happens before the button is identified, so every click writes the skin file
			// even when the chosen target then turns out not to be installed. A save failure shows
			// an error and skips the ads and every target.
			skinFile = skin.save();
		} catch (IOException e) {
			Helper.showErrorAlert(getActivity(),
					"Failed to save " + skin.getName(), e, true);
			return;
		}

		AdUtils.showSomeAds(getActivity(), 2);

		final Intent intent;
		switch (v.getId()) {
		case R.id.layout_apply_skin_btn_blocklauncher:
			if (!AppUtils.isBlockLauncherInstalled(getActivity())) {
				Toast.makeText(getActivity(),
						"BlockLauncher is not installed on your device!",
						android.widget.Toast.LENGTH_LONG).show();
				return;
			}

			// The skin is passed as a URI parsed from the bare absolute path, with PNG type, and
			// the launch uses the NEW_TASK flag.
			intent = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_SKIN");
			intent.setDataAndType(Uri.parse(skinFile.getAbsolutePath()),
					"image/png");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
			break;

		case R.id.layout_apply_skin_btn_minecraftnet:
			progressDialog.setMessage("Uploading Skin...");
			// Determinate mode lets uploadProgressDialog show how far the upload has got.
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			// Upload to imgur, then hand the image link to minecraft.net in the browser
			Ion.with(getActivity())
					.load("https://api.imgur.com/3/image.json")
					.uploadProgressDialog(progressDialog)
					.addHeader(
							"Authorization",
							new StringBuilder().append("Client-ID ")
									.append("YOUR_IMGUR_CLIENT_ID")
									.toString())
					.setMultipartFile("image", skinFile).asString()
					.setCallback(new FutureCallback<String>() {
						@DebugLog
						@Override
						public void onCompleted(Exception e, String result) {
							// The upload finishes asynchronously, possibly after the fragment has
							// gone, so nothing touches the activity unless the fragment is still
							// alive.
							if (!isLiving()) {
								return;
							}

							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.cancel();
							}

							// A transport error, an empty body, or an HTML page in place of JSON
							// counts as failure. e is null here when only the body is bad.
							if (e != null || TextUtils.isEmpty(result)
									|| result.startsWith("<!DOCTYPE html>")) {
								Helper.showErrorAlert(getActivity(),
										"Something went wrong.", e, true);
								return;
							}

							try {
								final JSONObject jsonObject = new JSONObject(
										result);
								// Only success true together with status 200 goes on; any other
								// response is ignored without a message. Missing keys throw
								// JSONException, which the catch below reports.
								if (jsonObject.getBoolean("success")
										&& jsonObject.getInt("status") == 200) {
									LogUtils.log(SkinApplyFragment.class,
											"Skin uploaded! raw: " + result);
									Toast.makeText(getActivity(),
											"Skin successfully uploaded! Opening browser now", android.widget.Toast.LENGTH_SHORT).show();
									final JSONObject jResult = jsonObject
											.getJSONObject("data");
									// A response without a link ends the flow after the success
									// toast.
									if (jResult.has("link")) {
										try {
											// The uploaded image link goes into the minecraft.net
											// URL as the url query parameter: a link L yields
											// .../skin/remote?url=L.
											final String url = String
											.format(Constants.STRING_FORMAT_LOCALE,
													"https://minecraft.net/profile/skin/remote?url=%1$s",
													jResult.getString("link"));
											final Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											// Opens whichever app handles the URL. When none is
											// installed, the toast below is shown instead.
											getActivity().startActivity(intent);
										} catch (ActivityNotFoundException anfe) {
											Toast.makeText(getActivity(), "No app found to handle the request", android.widget.Toast.LENGTH_SHORT).show();
										}
									}
								}
							} catch (JSONException je) {
								Helper.showErrorAlert(getActivity(),
										"Failed to parse Server Response.", je,
										true);
							}
						}
					});
			break;

		case R.id.layout_apply_skin_btn_minecraftpe:
			if (!AppUtils.isMinecraftPEInstalled(getActivity())) {
				Toast.makeText(getActivity(),
						"Minecraft PE is not installed on your device!",
						android.widget.Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// The export runs before the custom skin is enabled, so an export failure jumps to
				// the catch and enableCustomSkin never runs.
				skin.export(LocalSkin.CUSTOM_SKIN_FILE, true);
				LocalSkin.enableCustomSkin();
				Toast.makeText(getActivity(), "Imported. Enjoy your new Skin!",
						android.widget.Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Helper.showErrorAlert(getActivity(), "Failed to save Skin to "
						+ LocalSkin.CUSTOM_SKIN_FILE, e, true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void load() {
		super.load();
		if (!isAdded() || name == null || skin == null) {
			return;
		}
		// Checked on each load, so the notice reflects installs or removals since the view was
		// built.
		if (AppUtils.isBlockLauncherInstalled(getActivity())) {
			tvBlockLauncherMissing.setVisibility(View.GONE);
		} else {
			tvBlockLauncherMissing.setVisibility(View.VISIBLE);
		}
	}
}
