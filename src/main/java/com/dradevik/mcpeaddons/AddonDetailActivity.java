/*
 * Shows the detail screen for one add-on. The add-on's data arrives as a map in the launching
 * intent, or is fetched by id. From it the screen builds the title, images and videos, tags,
 * linked description, rating stars, version notices and one row per downloadable file, then lays
 * the page out for phone or tablet. Download rows drive the shared DownloadManager, keyed by url;
 * its listener finds the matching row through downloadViews and updates it on the main thread. A
 * finished file is copied to the public Downloads folder and opened through a VIEW intent. Remote
 * Config ratios and ads gate several steps, and work waiting for a storage permission is parked in
 * pendingUrl or pendingPhotoMap until onRequestPermissionsResult resumes it.
 */
package com.dradevik.mcpeaddons;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.mcpe.addons.R;
import com.dradevik.mcpeaddons.util.Dimens;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdLoader;
import utils.AdManager;
import utils.AppLogger;
import utils.EventTracker;
import utils.JsonConverter;
import utils.LinkSpan;
import utils.PrefsStore;
import utils.TextViewFixTouchConsume;
import utils.ValueConverter;

/**
 * One instance shows one add-on at a time. The add-on map lives in the intent extra EXTRA_INFO,
 * which loadAddon and onActivityResult rewrite, while the view fields below are refilled by
 * populateAddon on every call. Work that has to wait for a permission or an ad is kept in fields
 * or listener closures and resumed later from callbacks. Those callbacks reach the views through
 * uiHandler on the main thread.
 */
public class AddonDetailActivity extends FragmentActivity {

    /**
     * Set to this at the start of onCreate. Anonymous listeners and posted runnables use it as
     * their Context, so nothing may read it before onCreate runs.
     */
    public Context context;
    /**
     * Private preferences file PREF_MCPE_ADDONS. This class reads PREF_TRANSLATE_ENABLE to offer
     * translation in the options dialog. It reads and writes DO_NOT_SHOW_AGAIN to skip the notice
     * shown before an install.
     */
    public SharedPreferences prefs;

    /**
     * mainLayout is resized directly when the tablet layout is off. The main/sub pairs below are
     * the single central column and the right-hand column; layoutForScreen shows the right-hand
     * column only on wide landscape screens.
     */
    private View mainLayout;
    private View mainScrollView;
    private View rightScrollView;
    private LinearLayout mainSuggestionContainer;
    private LinearLayout subSuggestionContainer;
    private View mainDownloadLayout;
    private View subDownloadLayout;

    private LinearLayout adLayout;

    /**
     * URL of the first entry of the images list, shown as the header thumbnail. populateAddon
     * turns the remaining entries into the gallery.
     */
    private String imageUrl;

    private View reviewFormView;
    private View reviewImagesView;

    private FlowLayout typesLayout;
    private FlowLayout thumbnailsLayout;
    private TextView titleView;
    public TextView descriptionView;
    private TextView reviewCountView;
    private TextView downloadCountView;
    private TextView subTitleView;

    private TextView referenceView;
    private SimpleDraweeView thumbnailView;
    /**
     * Holds one row per download entry, with 16dp spacers between rows. refreshDownloadList clears
     * and rebuilds it, and on tablets layoutForScreen moves it between the main and sub download
     * layouts.
     */
    public LinearLayout contentDownloadLayout;
    private LinearLayout checkedVersionsLayout;
    private ImageView newBadgeView;

    /**
     * Created lazily on the main thread by whichever of showProgress or dismissProgress runs
     * first, then reused. It is not cancelable, so every showProgress call needs a later
     * dismissProgress to close it.
     */
    public ProgressDialog progressDialog;

    /**
     * Labels of the options dialog, rebuilt on each showMoreOptions call. The click handler picks
     * the action by comparing label text, so the labels must stay distinct from each other.
     */
    private String[] menuOptions;

    /**
     * Bound to the main looper. API callbacks, download callbacks and dialog changes are posted
     * here so views are touched only on the main thread. Posts run in the order they were made.
     */
    public Handler uiHandler;
    /**
     * Built with Gson from the whole add-on map in populateAddon. It stays null if parsing throws
     * on the first call, so startDownload checks for null before reporting a started download to
     * it.
     */
    private DownloadInfo downloadInfo;
    /**
     * Id of the add-on on screen, taken from the ADDONID extra or from the map's id key. It is
     * used in download paths, analytics, the report screen, sharing and translation.
     */
    public String addonId;
    /**
     * Set after ReviewActivity returns a changed rating. finish then sends the updated map back to
     * the caller, unless this activity is the root of its task.
     */
    private boolean resultPending;

    /**
     * Raw entries of the map's downloads list. Only HashMap entries with a non-empty url become
     * rows and DownloadManager keys.
     */
    public ArrayList downloadItems;
    /**
     * Maps McpeUtils.keyForUrl(url) to the row view built for that url. DownloadManager callbacks
     * carry only a url, so this map is how they find the row to update. A rebuild overwrites
     * entries that have the same key.
     */
    public HashMap downloadViews = new HashMap();
    /**
     * The map's share entry, or null when that key is absent. showMoreOptions adds the Share
     * option only when this is set, so shareAddon can read it without a null check.
     */
    private HashMap shareInfo;

    /* FIREBASE */
    public FirebaseRemoteConfig remoteConfig;

    /* ADMOB */
    private FrameLayout largeBannerContainer;

    /* ADMOB FOR ADVANCED */
    FrameLayout nativeAdView;
    AdLoader nativeAdLoader;
    /**
     * A .png download entry waiting for the storage permission requested with code 999. On a
     * grant, onRequestPermissionsResult reopens its options dialog and then clears this field.
     */
    public Map pendingPhotoMap = null;

    /**
     * Display size captured once in onCreate for the first layoutForScreen call.
     * onConfigurationChanged measures the display again instead of updating these fields.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation; finish plays the mirrored pair of animations when leaving.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_addon_detail);
        // Keeps the soft keyboard closed when the screen opens, even if a field would take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        // Phones are locked to portrait. Tablets may rotate, and onConfigurationChanged then
        // re-runs layoutForScreen with the new size.
        if (!MyApplication.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // remoteConfig stays null when InterstitialAds reports Firebase as not ready. Every later
        // read checks for null and falls back to a fixed ratio: 0 in most places, 1 for downloads.
        if (InterstitialAds.getInstance().isFirebaseReady(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        uiHandler = new Handler(getMainLooper());

        prefs = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        // The size is read before initViews because initViews ends by calling layoutForScreen with
        // these two values.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        this.screenWidth = point.x;
        this.screenHeight = point.y;

        // Initialize Views
        initViews();

        // There are two entry paths. A full add-on map under EXTRA_INFO is shown at once;
        // otherwise an ADDONID string is fetched in the background by loadAddon. With neither, or
        // when populateAddon throws a ClassCastException or NullPointerException on a malformed
        // map, a toast is shown and the activity finishes.
        try {
            Map info = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
            if (info == null) {
                addonId = getIntent().getStringExtra("ADDONID");
                if (addonId == null) {
                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    loadAddon(addonId);
                }
                // Both branches without EXTRA_INFO return here. The native ad, banner and
                // permission request below are therefore set up only when the map came with the
                // intent.
                return;
            } else {
                populateAddon(info);

                /* Interstitial Ads */
                if (AppConfig.interstitialEnabled) {
                    // Only the map path preloads an interstitial here; later showInterstitial
                    // calls come from the more button, installAddon, download clicks and onResume.
                    InterstitialAds.getInstance().loadInterstitial(context);
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        } catch (NullPointerException e) {
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }

        /* ADMOB */
        nativeAdView = findViewById(R.id.nativeAdView);
        nativeAdLoader = new AdLoader(1, null);
        // When the loader delivers an ad it is shown inside nativeAdView. The load itself is
        // skipped while the IS_REMOVED_ADS flag in PrefsStore is true.
        nativeAdLoader.setListener(nativeAd -> {
            nativeAdLoader.showAd(nativeAdView, nativeAd);
        });
        if (!PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {
            nativeAdLoader.load(getString(R.string.admob_native_advanced_unit_id));
        }

        // The AdManager callback is cleared and the banner container registered before loadBanner,
        // which receives only the activity.
        AdManager.setCallback(null);
        largeBannerContainer = findViewById(R.id.largeBannerAdView);
        AdManager.setBannerContainer(largeBannerContainer);
        AdManager.loadBanner(this);

        // Asks for storage permission up front with code 999. The answer arrives in
        // onRequestPermissionsResult. pendingPhotoMap is still null at that point, so a grant only
        // shows the toast.
        if (requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999)) {
            AppLogger.debug(AppLogger.tag(), "Permission Requested...");
            Toast.makeText(this, "Permission Requested.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lays out the page for tablets; phones return without changes. It runs from initViews and on
     * every configuration change. With isTabletLayout set, the version box, the download rows and
     * the views in hiddenViews move either to the right-hand column (landscape and at least 1024
     * px wide) or to the single centred column, and mainScrollView gets 60% or 90% of the width.
     * Otherwise only mainLayout is resized, to 70% or 90%.
     */
    private void layoutForScreen(int width, int height) {

        if (MyApplication.isTablet(context)) {

            int viewWidth = 0;
            // Views are detached first because a view can have only one parent. Adding a view that
            // is still attached to another parent throws IllegalStateException.
            if (isTabletLayout) {
                ((ViewGroup) contentDownloadLayout.getParent()).removeView(contentDownloadLayout);
                ((ViewGroup) checkedVersionsLayout.getParent()).removeView(checkedVersionsLayout);
                ArrayList<View> movedViews = new ArrayList<>();
                // Each value in hiddenViews is detached if attached and collected. It can then be
                // appended to whichever suggestion container the chosen layout uses.
                if (hiddenViews.size() > 0) {
                    Iterator it = hiddenViews.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        View v = (View) entry.getValue();
                        movedViews.add(v);
                        if (v.getParent() != null) {
                            ((ViewGroup) v.getParent()).removeView(v);
                        }
                    }
                }
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mainScrollView.getLayoutParams();
                // Two-column case. On a 1280 px landscape screen the main column gets round(1280 ×
                // 0.6) = 768 px and a 16dp left margin in place of centring. The version box, the
                // download rows and the collected views go to the right column, which becomes
                // visible.
                if (MyApplication.isLandscape(context) && width >= 1024) {
                    viewWidth = Math.round(width * 0.6f);

                    param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    ((LinearLayout) subDownloadLayout).addView(checkedVersionsLayout);
                    ((LinearLayout) subDownloadLayout).addView(contentDownloadLayout);
                    rightScrollView.setVisibility(View.VISIBLE);
                    for (View v : movedViews) {
                        subSuggestionContainer.addView(v);
                    }
                    param.setMargins(Dimens.dp(16), 0, 0, 0);
                } else {
                    // One-column case. On an 800 px screen the main column is round(800 × 0.9) =
                    // 720 px wide and centred. The right column is hidden and everything moves
                    // back under the main column.
                    viewWidth = Math.round(0.9f * width);

                    param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    ((LinearLayout) mainDownloadLayout).addView(checkedVersionsLayout);
                    ((LinearLayout) mainDownloadLayout).addView(contentDownloadLayout);
                    rightScrollView.setVisibility(View.GONE);
                    for (View v : movedViews) {
                        mainSuggestionContainer.addView(v);
                    }
                    param.setMargins(0, 0, 0, 0);
                }

                // The edited params are applied through setLayoutParams, which requests a new
                // layout pass so the new width takes effect.
                param.width = viewWidth;
                mainScrollView.setLayoutParams(param);
                mainScrollView.invalidate();
            } else {
                // Same thresholds without moving any views. A 1280 px landscape screen gives
                // round(1280 × 0.7) = 896 px; any other size gives 90% of the width.
                ViewGroup.LayoutParams mainParams = mainLayout.getLayoutParams();
                if (MyApplication.isLandscape(context) && width >= 1024) {
                    viewWidth = Math.round(width * 0.7f);
                } else {
                    viewWidth = Math.round(width * 0.9f);
                }
                mainParams.width = viewWidth;

                mainLayout.setLayoutParams(mainParams);
                mainLayout.invalidate();
            }
            AppLogger.debug(AppLogger.tag(), "Screen Orientation " + width + ", " + height + " :: " + viewWidth);
        }
    }

    /**
     * Walks the ImageView children in order and spends one unit of rating per star; children that
     * are not ImageViews are skipped and use no rating. A star is selected while the remaining
     * rating is above 0, and enabled only when it lies strictly between 0 and 1, marking the
     * partial star. For 3.5, stars one to three see 3.5, 2.5 and 1.5 and are selected only. Star
     * four sees 0.5 and is selected and enabled. Star five sees -0.5 and is neither.
     */
    private void updateRatingStars(RelativeLayout rl, float rating) {

        for (int i = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i) instanceof ImageView) {
                ImageView child = (ImageView) rl.getChildAt(i);

                if (rating > 0 && rating < 1) {
                    child.setEnabled(true);
                } else {
                    child.setEnabled(false);
                }

                if (rating <= 0) {
                    child.setSelected(false);
                } else {
                    child.setSelected(true);
                }
                rating -= 1f;
            }
        }
    }

    /**
     * Copy the file at source into the destination directory under the given file name
     */
    private static void copyFile(String source, String file, String dest) {
        // Creates the destination directory tree if needed and deletes an existing file of the
        // same name before writing. The output path is built by plain concatenation, so dest must
        // end with a path separator; copyToPublicStorage passes its folder path plus a slash.
        try {
            File f = new File(dest);
            if (!f.exists()) {
                f.mkdirs();
            }
            FileInputStream in = new FileInputStream(source);
            File copiedFile = new File(dest, file);
            if (copiedFile.exists()) {
                copiedFile.delete();
            }
            String destPath = dest + file;
            // try-with-resources closes both streams, including the input opened before this
            // block. Data moves in 1024-byte chunks until read returns -1.
            try (in; FileOutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
            }
        } catch (FileNotFoundException e) {
            // A missing source, or an output that cannot be opened, is only logged. installAddon
            // notices the failure because the destination file does not exist.
            AppLogger.error(AppLogger.tag(), e.getMessage());
        } catch (Exception e) {
            AppLogger.error(AppLogger.tag(), e.getMessage());
            // A copy that failed midway is removed, so the caller finds no partial file to install.
            new File(dest, file).delete();
        }
    }

    /**
     * Returns true when a permission dialog was launched because the permission is not yet
     * granted, and false when it already is. On true, the answer arrives later in
     * onRequestPermissionsResult under requestCode. Callers therefore stop at that point and park
     * their work in a field.
     */
    public static boolean requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {

        // Check Permission
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);

        // Granted
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 998 resumes an install parked in pendingUrl by scheduleInstall. Code 999 resumes a
        // photo save parked in pendingPhotoMap and also answers the request made in onCreate. In
        // both cases a grant breaks and a denial returns, because the two tests are exact
        // opposites. Only other request codes reach the default branch.
        switch (requestCode) {
            case 998:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    if (pendingUrl != null) {
                        installAddon(pendingUrl);
                    }
                    break;
                }
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 999:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    if (pendingPhotoMap != null) {
                        // showImageOptionsDialog takes a HashMap while the field is declared as a
                        // Map, so the entries are copied into a new map. The field is cleared
                        // afterwards so that a later grant does not reopen the same dialog.
                        HashMap imgInfo = new HashMap();
                        imgInfo.putAll(pendingPhotoMap);
                        showImageOptionsDialog(imgInfo);
                        pendingPhotoMap = null;
                    }
                    break;
                }
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Static, so every instance shares it. initViews sets it from MyApplication.isTablet before
     * layoutForScreen and showMcVersionInfo read it.
     */
    private static boolean isTabletLayout;
    /**
     * Only the values of this map are used, by layoutForScreen, which moves them between the two
     * suggestion containers.
     */
    private HashMap hiddenViews = new HashMap<>();
    /**
     * Set by showMcVersionInfo when the installed game version is unknown, or below the required
     * one. While it is true, installAddon asks for confirmation before launching the file.
     */
    private boolean showVersionWarning = false;

    /**
     * Appends notice lines to checkedVersionsLayout from the mcversion map: a required version, a
     * tested version shown in a popup, and a dedicated version list read as a range.
     * McpeUtils.getInstalledVersion supplies the installed version, or null when it is not found.
     */
    private void showMcVersionInfo(Map map) {

        if (map == null) {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        // On tablets the version box moves to the top of whichever download column is active: the
        // side column in landscape, the main column otherwise.
        if (isTabletLayout) {
            ((ViewGroup) checkedVersionsLayout.getParent()).removeView(checkedVersionsLayout);
            ((LinearLayout) (MyApplication.isTablet(context) && MyApplication.isLandscape(context) ? subDownloadLayout : mainDownloadLayout)).addView(checkedVersionsLayout, 0);
        }

        String mcpeVersion = McpeUtils.getInstalledVersion(context);
        // String.valueOf turns a missing key into the text "null". That is why the checks below
        // compare against that string instead of testing for a null reference.
        String requiredVer = String.valueOf(map.get("required"));
        String testedVer = String.valueOf(map.get("tested"));

        /* Dedicated Server Version check */
        if (mcpeVersion != null) {
            if (map.containsKey("dedicated")) {
                // A dedicated value that is not a list raises ClassCastException. It is caught so
                // the remaining lines are still built.
                try {
                    Map dedicated = McpeUtils.getDedicatedRange((List) map.get("dedicated"));
                    if (dedicated != null) {

                        String fromVerStr = String.valueOf(dedicated.get("min"));
                        String toVerStr = String.valueOf(dedicated.get("max"));

                        String maxVer = McpeUtils.lowerVersion(mcpeVersion, toVerStr);

                        if (maxVer.equalsIgnoreCase(mcpeVersion)) {
                            String minVer = McpeUtils.higherVersion(mcpeVersion, fromVerStr);
                            if (minVer.equalsIgnoreCase(mcpeVersion)) {

                            }
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reset before re-evaluating, because populateAddon, and so this method, runs again after
        // a rating update.
        showVersionWarning = false;
        // Installed version unknown: a small grey notice of at most two lines is added, and
        // installs will ask for confirmation.
        if (mcpeVersion == null) {
            TextView textView = new TextView(context);
            textView.setTextSize(9.0f);
            textView.setText(getString(R.string.error_not_found_mcpe_dir));
            textView.setTextColor(Color.parseColor("#6d6d6d"));
            textView.setPadding(Dimens.dp(3), 2, Dimens.dp(3), 2);
            textView.setMaxLines(2);
            checkedVersionsLayout.addView(textView);

            showVersionWarning = true;
        }
        // When a required version is given, a line built from the normal format is added. If
        // isHigherVersion reports the required version as above the installed one, the warning
        // format is used instead and the warning flag is set.
        if (!requiredVer.equalsIgnoreCase("null")) {
            TextView textView = new TextView(context);
            textView.setTextSize(12.0f);
            textView.setPadding(Dimens.dp(3), 2, Dimens.dp(3), 2);
            String typed = String.format(context.getString(R.string.warning_version_check_format), requiredVer);
            Spanned htmlSpan = Html.fromHtml(typed);

            if (McpeUtils.isHigherVersion(requiredVer, mcpeVersion)) {
                showVersionWarning = true;
                typed = String.format(context.getString(R.string.warning_version_check_format_warn), requiredVer);
                htmlSpan = Html.fromHtml(typed);

                // When a tested version is also known, tapping the warning line opens a popup
                // showing both versions, with an OK button and an update button.
                if (!testedVer.equalsIgnoreCase("null")) {
                    String typedTestedVer = String.format(context.getString(R.string.warning_version_tested_format), requiredVer, testedVer);
                    final Spanned testedText = Html.fromHtml(typedTestedVer);

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final Dialog dialog = new Dialog(context);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_popup_text_update, null));
                            TextView textView = dialog.findViewById(R.id.textView);
                            textView.setText(testedText);

                            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_popup_update).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    // The store app's market: URI is tried first. If no app can
                                    // handle it, the web store page for the same package is opened
                                    // instead. If that also fails, a toast asks the user to
                                    // download or update from the store.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mojang.minecraftpe"));
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        try {
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe"));
                                            startActivity(intent);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            Toast.makeText(context, "Please download or upgrade 'Minecraft' from Google Play.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }
            textView.setText(htmlSpan);
            textView.setMaxLines(2);
            checkedVersionsLayout.addView(textView);
        }

    }

    private String pendingUrl = null;

    private void initViews() {

        // Recorded before any layout code runs, because layoutForScreen at the end of this method
        // reads it.
        isTabletLayout = MyApplication.isTablet(context);
        mainLayout = findViewById(R.id.layout_main);

        titleView = findViewById(R.id.txt_title);
        // Close sets RESULT_OK before finishing. finish may replace that result with the updated
        // map when resultPending is set.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btn_right).setOnClickListener(v -> {
            // The more button may show an interstitial first, with the ratio
            // ad_fullscreen_ratio_more (0 without remote config). It then opens the options
            // dialog.
            InterstitialAds.getInstance().showInterstitial(context, remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0, null);
            showMoreOptions();
        });
        mainScrollView = findViewById(R.id.scroll_main);
        rightScrollView = findViewById(R.id.scroll_right);
        mainSuggestionContainer = findViewById(R.id.main_suggestion_container);
        subSuggestionContainer = findViewById(R.id.sub_suggestion_container);
        mainDownloadLayout = findViewById(R.id.download_layout_main);
        subDownloadLayout = findViewById(R.id.download_layout_sub);

        thumbnailView = findViewById(R.id.img_thumbnail);
        contentDownloadLayout = findViewById(R.id.layout_content_download);

        adLayout = findViewById(R.id.ad_layout);

        subTitleView = findViewById(R.id.txt_title_sub);
        referenceView = findViewById(R.id.txt_ref);

        typesLayout = findViewById(R.id.layout_types);
        descriptionView = findViewById(R.id.txt_desc);
        thumbnailsLayout = findViewById(R.id.layout_thumbnails);
        newBadgeView = findViewById(R.id.badge_new);

        reviewImagesView = findViewById(R.id.review_images);
        reviewCountView = findViewById(R.id.txt_review_count);
        reviewFormView = findViewById(R.id.review_form);
        downloadCountView = findViewById(R.id.txt_download_count);

        checkedVersionsLayout = findViewById(R.id.layout_checked_versions);

        /* FIREBASE */
        double ratioContent = remoteConfig != null ? remoteConfig.getValue("ad_native_ratio_content").asDouble() : 0;
        if (Dimens.chance(ratioContent)) {
            AppLogger.debug(AppLogger.tag(), ":::::: " + ratioContent);

            showNativeAd();
        }

        layoutForScreen(screenWidth, screenHeight);
    }

    /**
     * Asks whether to stop an active download. The positive button cancels it through
     * DownloadManager.cancel(url); the negative button only closes the dialog, and the download
     * goes on. A DialogException while showing it is printed and ignored.
     */
    public void showStopDownloadDialog(String url) {
        try {
            new MaterialDialog.Builder(context).title(R.string.stop_download_title).positiveColorRes(R.color.warm_pink).positiveText(R.string.stop_download).negativeColorRes(R.color.slate).negativeText(R.string.continue_download).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    DownloadManager.getInstance().cancel(url);
                }
            }).show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs before installing a file that is already downloaded. If ads were not removed, a
     * rewarded ad is shown: a failure to show it goes straight to scheduleInstall. Closing the ad
     * installs only if the reward was earned, and otherwise shows a warning toast without
     * installing. The second callback passed to showRewardedAd also schedules the install. With
     * ads removed, the install is scheduled at once.
     */
    private void runAfterRewardedAd(final String downloadUrl) {

        if (!PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {

            AdManager.with(context).showRewardedAd(new AdManager.RewardAdListener() {

                // Per-listener flag. onComplete sets it when the reward is earned, and onClose
                // reads it to choose between installing and warning.
                boolean rewarded = false;

                @Override
                public void onFailed() {
                    scheduleInstall(downloadUrl);
                }

                @Override
                public void onClose() {

                    if (rewarded) {
                        scheduleInstall(downloadUrl);
                    } else {
                        Toast.makeText(context, R.string.rewared_ads_warning, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onComplete() {
                    rewarded = true;
                }
            }, () -> scheduleInstall(downloadUrl));
        } else {
            scheduleInstall(downloadUrl);
        }

    }

    /**
     * Fetches one add-on by id on a background thread while the progress dialog shows. The result
     * is posted to the main thread, where the dialog is dismissed. An API failure shows an error
     * dialog and keeps the screen open. On success the first element of the returned array is
     * shown. Any exception while converting or showing it ends with a toast and finish.
     */
    private void loadAddon(String addonId) {

        this.addonId = addonId;

        showProgress();

        new Thread() {
            @Override
            public void run() {

                HashMap input = new HashMap<>();
                // Sent to the API under the key addonid; the field has just been set from the
                // argument.
                input.put("addonid", AddonDetailActivity.this.addonId);
                ApiClient.getInstance().getAddon(input, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(boolean success, String msg, Object data) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                dismissProgress();

                                if (!success) {
                                    ErrorDialogs.showError(context, (JSONObject) data);
                                    return;
                                }

                                try {
                                    List array = JsonConverter.toList((JSONArray) data);
                                    Map item = (Map) array.get(0);
                                    // Stored back in the intent because finish and
                                    // onActivityResult read the add-on map from EXTRA_INFO, not
                                    // from a field.
                                    getIntent().putExtra("EXTRA_INFO", (Serializable) item);
                                    populateAddon(item);

                                    EventTracker.getInstance().logAction("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Fills adLayout with a native ad prepared by InterstitialAds. The result is a map whose
     * ADMOB_ITEM entry is the ad object. When getNativeAd returns null, nothing on screen changes.
     */
    private void showNativeAd() {

        HashMap ad = InterstitialAds.getInstance().getNativeAd(context, -1);
        AppLogger.debug(AppLogger.tag(), "ADMOB ADVANCED : " + ad);

        if (ad != null) {

            adLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adLayout.setVisibility(View.VISIBLE);
            adLayout.removeAllViews();

            UnifiedNativeAd admobAd = (UnifiedNativeAd) ad.get("ADMOB_ITEM");
            // Inflated with adLayout as the parent for its layout params but not attached; it is
            // added below only when inflation returned a view.
            UnifiedNativeAdView view = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, adLayout, false);
            AppLogger.debug(AppLogger.tag(), "DBG NATIVE ADS (Unified Ad)" + admobAd + " :: " + view);

            if (view != null) {
                InterstitialAds.getInstance().bindNativeAd(admobAd, view);
                adLayout.addView(view);
            }
        }
    }

    /**
     * Fills the whole page from an add-on map. It runs from onCreate, loadAddon and
     * onActivityResult. The keys images, downloads, ref and text are read without a containsKey
     * check, so the map must carry them; a missing one raises a NullPointerException. Downloads
     * are re-registered with DownloadManager at the end, after the rows have been queued for
     * rebuilding.
     */
    public void populateAddon(Map info) {
        AppLogger.debug(AppLogger.tag(), "Load Info ::: " + info);
        // When the map carries an id, it replaces the ADDONID value, so addonId matches the data
        // shown.
        if (info.containsKey("id")) {
            addonId = info.get("id").toString();
        }

        String title = "";
        if (info.containsKey("title")) {
            title = String.valueOf(info.get("title"));
        }

        if (info.containsKey("share")) {
            shareInfo = (HashMap) info.get("share");
        }

        EventTracker tracker = EventTracker.getInstance();
        Map params = new HashMap();
        params.put("addonid", String.valueOf(addonId));
        tracker.logEvent("Open Addon Detail", params);

        // The map is passed to McpeUtils.markViewed each time the page is filled.
        McpeUtils.markViewed(context, info);

        // MCPE VERSION
        if (info.containsKey("mcversion")) {
            Map mcversion = ValueConverter.convert(info.get("mcversion"), HashMap.class, new HashMap());
            showMcVersionInfo(mcversion);
        } else {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        //Thumbnail
        String thumbnailTitle = ValueConverter.convert(info.get("title"), String.class, "");
        titleView.setText(thumbnailTitle);
        ArrayList images = new ArrayList<>();
        images.addAll((ArrayList) info.get("images"));
        // The first image is the header. When both of its dimensions are positive, their ratio is
        // applied; for example 1280 × 720 gives about 1.78. images is a copy of the list, so
        // removing this entry later leaves the map untouched.
        HashMap mainImg = (HashMap) images.get(0);
        imageUrl = String.valueOf(mainImg.get("url"));
        thumbnailView.setImageURI(imageUrl);

        if (mainImg.containsKey("width") && mainImg.containsKey("height")) {
            int mainImageWidth = ValueConverter.convert(mainImg.get("width"), Integer.class, 0);
            int mainImageHeight = ValueConverter.convert(mainImg.get("height"), Integer.class, 0);
            if (mainImageWidth > 0 && mainImageHeight > 0) {
                thumbnailView.setAspectRatio((float) mainImageWidth / mainImageHeight);
            }
        }

        // Download Files
        downloadItems = new ArrayList<>();
        downloadItems.addAll((ArrayList) info.get("downloads"));
        refreshDownloadList();

        try {
            // The whole map is turned into JSON and read back as a DownloadInfo, then each HashMap
            // entry of downloads is added to it. If anything throws, the error is printed and the
            // assignment does not happen, so downloadInfo keeps its earlier value.
            downloadInfo = new Gson().fromJson(String.valueOf(JsonConverter.toJson(info)), DownloadInfo.class);
            if (info.containsKey("downloads")) {
                for (Object map : (List) info.get("downloads")) {
                    if (map instanceof HashMap) {
                        downloadInfo.addDownload((Map) map);
                    }
                }
                AppLogger.debug(AppLogger.tag(), "Download Items.." + downloadInfo.getDownloads());

                if (downloadInfo.getDownloads() != null) {
                    AppLogger.debug(AppLogger.tag(), "Download Items.. count : " + downloadInfo.getDownloads().size());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Changelogs
        if (info.containsKey("changelogs")) {
            ArrayList<HashMap> logItems = ValueConverter.convert(info.get("changelogs"), ArrayList.class, null);
        }

        // Thumbnails
        images.remove(0);
        thumbnailsLayout.setRowSpacing(Dimens.dp(4));
        for (Object image : images) {
            int imgWidth;
            int imgHeight;
            if (image instanceof HashMap) {
                HashMap imageItem = (HashMap) image;
                String itemImageUrl = String.valueOf(imageItem.get("url"));
                imgWidth = ValueConverter.convert(imageItem.get("width"), Integer.class, -1);
                imgHeight = ValueConverter.convert(imageItem.get("height"), Integer.class, -2);

                // An entry with a video or youtube key becomes an item with a thumbnail, a play
                // button, a progress bar and a VideoView. Any other entry becomes a plain image.
                boolean isVideo = imageItem.containsKey("video");
                boolean isYoutube = imageItem.containsKey("youtube");
                if (isVideo || isYoutube) {

                    LayoutInflater inflater = getLayoutInflater();
                    final View item = inflater.inflate(R.layout.item_imageview_with_video, null);

                    final SimpleDraweeView videoThumbnailView = item.findViewById(R.id.item_image);
                    final VideoView videoView = item.findViewById(R.id.item_video);
                    final ImageButton playButton = item.findViewById(R.id.item_btn_play);
                    final ProgressBar progressBar = item.findViewById(R.id.item_progress);

                    String tmpVurl = null;
                    if (imageItem.containsKey("video") && ((Map) imageItem.get("video")).get("url") != null) {
                        tmpVurl = ((Map) imageItem.get("video")).get("url").toString();
                    } else if (imageItem.containsKey("youtube") && ((Map) imageItem.get("youtube")).get("id") != null) {
                        tmpVurl = "https://www.youtube.com/watch?v=" + ((Map) imageItem.get("youtube")).get("id").toString();
                    }

                    final String videoUrl = tmpVurl;
                    // YouTube urls are handed to an external app on tap. Other videos play inline
                    // in the item's VideoView.
                    final boolean filterYoutube = videoUrl.contains("www.youtube.com");

                    // Anything thrown while building a video item is caught below, and that item
                    // is left out of the gallery.
                    try {
                        if (filterYoutube) {
                            ((Map) imageItem.get("youtube")).get("id").toString();
                        }
                        // The thumbnail height is the raw height from the data. When it is
                        // missing, the default -2 equals ViewGroup.LayoutParams.WRAP_CONTENT, so
                        // the view wraps its content.
                        videoThumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight));
                        videoThumbnailView.setImageResource(R.drawable.bg_rect_stroke_placeholder);
                        videoThumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
                        videoThumbnailView.setImageURI(itemImageUrl);
                        videoThumbnailView.setMinimumHeight(Dimens.dp(40));
                        if (imgWidth > 0 && imgHeight > 0) {
                            videoThumbnailView.setAspectRatio((float) imgWidth / imgHeight);
                        } else {
                            videoThumbnailView.setAspectRatio(1.33f);
                        }
                        progressBar.setVisibility(View.GONE);
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (filterYoutube) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
                                    return;
                                }

                                progressBar.setVisibility(View.VISIBLE);
                                videoView.setVisibility(View.VISIBLE);

                                // A null tag means the video was never prepared. The first tap
                                // attaches a MediaController and the uri. When preparation
                                // finishes, playback starts, the controller is stored as the tag
                                // and the spinner is hidden. Later taps just call start.
                                if (videoView.getTag() == null) {

                                    final MediaController mediaController = new MediaController(context);
                                    mediaController.setAnchorView(videoView);

                                    Uri video = Uri.parse(videoUrl);
                                    videoView.setMediaController(mediaController);
                                    videoView.setVideoURI(video);
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        public void onPrepared(MediaPlayer mp) {
                                            videoView.start();
                                            videoView.setTag(mediaController);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    // On completion the video starts again, so inline videos loop
                                    // until the screen goes away.
                                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            videoView.start();
                                        }
                                    });
                                } else {
                                    videoView.start();
                                }
                            }
                        });

                        thumbnailsLayout.addView(item);
                    } catch (Exception e) {

                    }
                } else {
                    // Plain gallery image: full width, a placeholder background while loading, at
                    // least 40dp tall, and an aspect ratio from the data or 1.33.
                    SimpleDraweeView imageView = new SimpleDraweeView(context);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageURI(itemImageUrl);
                    imageView.setMinimumHeight(Dimens.dp(40));

                    if (imgWidth > 0 && imgHeight > 0) {
                        imageView.setAspectRatio((float) imgWidth / imgHeight);
                    } else {
                        imageView.setAspectRatio(1.33f);
                    }

                    thumbnailsLayout.addView(imageView);

                }
            }
        }

        // Necessary Items
        subTitleView.setText(ValueConverter.convert(info.get("title"), String.class, ""));
        // Tapping the reference link logs the url and title. It then opens the in-app web screen
        // when the type is empty or default, and hands the url to an external viewer for any other
        // type.
        final String refUrl = ValueConverter.convert(((HashMap) info.get("ref")).get("url"), String.class, "");
        final String refTitle = ValueConverter.convert(((HashMap) info.get("ref")).get("title"), String.class, "");
        final String refType = ValueConverter.convert(((HashMap) info.get("ref")).get("type"), String.class, "");
        referenceView.setClickable(true);
        referenceView.setPaintFlags(referenceView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        referenceView.setText(refTitle);

        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker tracker = EventTracker.getInstance();
                Map params = new HashMap();
                params.put("link", refUrl);
                params.put("title", refTitle);
                tracker.logEvent("Open Reference", params);

                AppLogger.debug(AppLogger.tag(), "refType : " + refType);
                if (refType.length() == 0 || refType.equalsIgnoreCase("default")) {
                    Intent intent = new Intent(context, AdflyActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", refTitle);
                    intent.putExtra("WEBVIEW_URL", refUrl);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(refUrl)));
                }

            }
        });

        //Types information
        setupTags(info);

        // Description
        setupDescriptionLinks(info);

        // Review / Rate Information
        if (info != null) {
            // The full map is stored as the view tag; reviewClickListener reads the id and
            // creators from it.
            reviewFormView.setTag(info);
            reviewFormView.setOnClickListener(reviewClickListener);
        }

        // The rating average starts at 0f and the counts at 0, so an add-on without a stat entry
        // shows no stars and zero counts.
        float rateAvg = 0f;
        Integer rateCount = 0, downloadCount = 0, reviewCount = 0;

        if (info.containsKey("stat")) {
            Map stats = (Map) info.get("stat");
            if (stats.containsKey("rate")) {
                Map stat = (Map) stats.get("rate");
                if (stat.containsKey("count")) {
                    rateCount = ValueConverter.cast(stat.get("count"), Integer.class);
                }

                if (stat.containsKey("sum")) {
                    double rateSum = ValueConverter.cast(stat.get("sum"), Double.class);
                }

                if (stat.containsKey("avg")) {
                    rateAvg = ValueConverter.cast(stat.get("avg"), Float.class);
                }
            }

            if (stats.containsKey("review")) {
                Map stat = (Map) stats.get("review");
                if (stat.containsKey("count")) {
                    reviewCount = ValueConverter.cast(stat.get("count"), Integer.class);
                }
            }

            if (stats.containsKey("download")) {
                Map stat = (Map) stats.get("download");
                if (stat.containsKey("count")) {
                    downloadCount = ValueConverter.cast(stat.get("count"), Integer.class);
                }
            }
        }

        // Stars come from the average rating. The count text beside them and the download count
        // are both formatted by McpeUtils.formatCount.
        updateRatingStars((RelativeLayout) reviewImagesView, rateAvg);
        reviewImagesView.setTag(info);
        reviewImagesView.setClickable(true);
        reviewImagesView.setOnClickListener(reviewClickListener);
        reviewCountView.setText(McpeUtils.formatCount(rateCount, true));
        downloadCountView.setText(McpeUtils.formatCount(downloadCount, true));

        // new or normal
        if (info.containsKey("badge")) {
            // A badge entry shows the badge. It is selected when badge.type equals dark in any
            // letter case. A missing type throws a NullPointerException, which is caught, and the
            // selected state is left as it was.
            newBadgeView.setVisibility(View.VISIBLE);

            try {
                newBadgeView.setSelected(((Map) info.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            newBadgeView.setVisibility(View.INVISIBLE);
        }

        // The shared DownloadManager is reset, even when there are no downloads. It is then given
        // the url of each HashMap entry that has a url key, together with this activity's
        // downloadListener.
        DownloadManager.getInstance().reset();
        if (downloadItems != null && downloadItems.size() > 0) {

            ArrayList keys = new ArrayList();

            for (Object obj : downloadItems) {
                if (obj instanceof HashMap) {
                    HashMap map = (HashMap) obj;
                    if (map == null) {
                        continue;
                    } else if (map.containsKey("url") == false) {
                        continue;
                    } else {
                        keys.add(String.valueOf(map.get("url")));
                    }

                }
            }

            AppLogger.debug(AppLogger.tag(), "DownloadManager set keys " + keys);
            DownloadManager.getInstance().setKeys(keys, downloadListener);
        }

    }

    /**
     * Makes link targets inside the description clickable. Each entry of a links list that has
     * type, target and value puts a LinkSpan over every occurrence of target in text. If no entry
     * has all three keys, or links is not a list, the plain text is shown instead; text must be
     * present in both cases.
     */
    private void setupDescriptionLinks(Map data) {
        boolean showOrg = true;
        if (data.containsKey("links")) {
            ArrayList linkData;
            AppLogger.debug(AppLogger.tag(), "Links :: " + data.get("links"));
            if (data.get("links") instanceof ArrayList) {
                linkData = (ArrayList) data.get("links");
                String text = data.get("text").toString();
                SpannableString ss = new SpannableString(text);

                for (Object object : linkData) {
                    if (object instanceof HashMap) {

                        HashMap hashMap = (HashMap) object;
                        if (hashMap.containsKey("type") && hashMap.containsKey("target") && hashMap.containsKey("value")) {

                            String linkTarget = String.valueOf(hashMap.get("target"));
                            String linkType = String.valueOf(hashMap.get("type"));
                            String linkValue = String.valueOf(hashMap.get("value"));

                            int index = -1;
                            // Searching again from index + 1 finds every occurrence, overlapping
                            // ones included. In "Get pack here and here" the target "here" gets
                            // spans over 9–13 and 18–22.
                            while ((index = text.indexOf(linkTarget, index + 1)) != -1) {
                                ss.setSpan(new LinkSpan(linkType, linkValue, context), index, linkTarget.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            showOrg = false;
                        }
                    }
                }
                descriptionView.setText(ss);
                // A movement method is needed for taps to reach clickable spans; this one comes
                // from TextViewFixTouchConsume.
                descriptionView.setMovementMethod(TextViewFixTouchConsume.ConsumeLinkMovementMethod.getInstance());
            }
        }

        if (showOrg) {
            descriptionView.setText(data.get("text").toString());
        }

    }

    /**
     * Shows a chip for each HashMap in tags, built by McpeUtils.addTagView. Without tags, a single
     * grey chip is built from type. Without either, the row is hidden. Existing chips are removed
     * first, because this runs again on every populateAddon call.
     */
    private void setupTags(Map data) {
        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);

        if (data.containsKey("tags")) {
            AppLogger.debug(AppLogger.tag(), "Tag Make " + data.get("tags"));

            if (data.get("tags") instanceof ArrayList) {
                for (Object t : (ArrayList) data.get("tags")) {
                    if (t instanceof HashMap) {
                        HashMap tag = (HashMap) t;
                        McpeUtils.addTagView(context, tag, typesLayout);
                    }
                }
            }
        } else {

            if (data.containsKey("type")) {
                View item = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
                TextView text = item.findViewById(R.id.txt_type);
                text.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
                // Only the exact value mcpack gets the pack label; any other type value is
                // labelled as a world.
                text.setText(data.get("type").toString().contentEquals("mcpack") ? getString(R.string.mcpack) : getString(R.string.mcworld));
                typesLayout.addView(item);
            } else {
                typesLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Opens ReviewActivity for the add-on stored in the tapped view's tag, passing the creators
     * when present. Request code 600 is what onActivityResult checks for. A view without a tag
     * does nothing.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getTag() == null) {

            } else {

                Map info = (Map) v.getTag();
                String addonid = String.valueOf(info.get("id"));

                Intent intent = new Intent(context, ReviewActivity.class);
                intent.putExtra("EXTRA_ADDON_ID", addonid);
                if (info.containsKey("creators")) {
                    intent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
                }
                startActivityForResult(intent, 600);

                /* Event Tracker */
                EventTracker tracker = EventTracker.getInstance();
                Map obj = new Gson().fromJson("{'from':'addon detail view'}", Map.class);
                tracker.logAction("Open Review", obj);

            }

        }
    };

    /**
     * DownloadManager may call this from another thread, so each callback posts its work to
     * uiHandler. A failure shows a toast and puts the row back to its Download look. Success lets
     * updateDownloadState choose the look.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

        @Override
        public void onFinished(final boolean success, final String url, String msg) {

            // The AdManager callback is cleared on every finish report, before the result reaches
            // the UI.
            AdManager.setCallback(null);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (!success) {
                        Toast.makeText(context, "Failed to download", Toast.LENGTH_SHORT).show();
                        updateDownloadState(url, false);
                        return;
                    }

                    updateDownloadState(url, true);
                }
            });
        }

        @Override
        public void onProgress(final String url, final Integer percent) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(url, percent);
                }
            });
        }
    };

    /**
     * Finds the row for url through downloadViews and updates its progress bar. A negative percent
     * hides the bar; other values show it and set the progress. A url without a row is ignored.
     * The log line is written only when the value changes.
     */
    public void updateProgress(String url, Integer percent) {

        final String key = McpeUtils.keyForUrl(url);
        if (downloadViews.containsKey(key)) {

            Object viewObj = downloadViews.get(key);
            if (viewObj instanceof View) {
                View item = (View) viewObj;
                ProgressBar progress = item.findViewById(R.id.progress);
                if (percent < 0) {
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    if (progress.getProgress() != percent) {
                        AppLogger.debug(AppLogger.tag(), "Download Manager : " + percent + " percent.." + url + " :: " + context.toString());
                    }
                    progress.setProgress(percent);
                }
            }
        }
    }

    /**
     * Queues a download into a per-add-on folder under DownloadManager's Download directory. A
     * null url or md5 shows an invalid-hash error instead. When DownloadManager refuses, the user
     * is told that too many downloads are running.
     */
    public void startDownload(String addonId, String url, String md5, ProgressBar progress, String fileName) {
        if (md5 == null || url == null) {
            Toast.makeText(context, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
        } else {
            String downloadDir = DownloadManager.getInstance().getDownloadDirectory(context, "Download");
            String urlFileName = url.substring(url.lastIndexOf("/")).replace("/", "");
            String targetName = fileName == null ? urlFileName : fileName;
            String targetDir = (!downloadDir.endsWith("/") ? downloadDir + "/" : downloadDir) + "/" + addonId + "/";

            if (!DownloadManager.getInstance().download(url, targetDir + targetName, md5, downloadListener)) {
                ErrorDialogs.showMessage(context, getString(R.string.error_too_many_downloads_exist));
                Map obj = new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class);
                EventTracker.getInstance().logEvent("Download Failed", obj);
            } else {
                // A null progress bar is how the photo-save path calls this method. The download
                // is queued, but the download count, downloadInfo and analytics updates below are
                // skipped.
                if (progress == null) {
                    return;
                }
                ApiClient.getInstance().countDownload(context, addonId);
                if (downloadInfo != null) {
                    downloadInfo.onDownloadStarted(context);
                }
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);

                Map params = new HashMap();
                params.put("addonid", String.valueOf(this.addonId));
                params.put("url", url);
                params.put("md5", md5);
                EventTracker.getInstance().logEvent("Download Start", params);
            }
        }
    }

    /**
     * Sets the finished look of the row for url. A failure, or any url ending in .png, shows the
     * Download background, icon and text. Any other success shows Install. The progress bar is
     * hidden in both cases.
     */
    public void updateDownloadState(String url, boolean success) {
        String key = McpeUtils.keyForUrl(url);
        if (downloadViews.containsKey(key)) {
            Object viewObj = downloadViews.get(key);
            if (viewObj instanceof View) {
                View item = (View) viewObj;

                ImageView icon = item.findViewById(R.id.img_icon);
                TextView target = item.findViewById(R.id.txt_ref_type);
                ProgressBar progress = item.findViewById(R.id.progress);
                progress.setVisibility(View.INVISIBLE);
                if (!success || url.toLowerCase().endsWith(".png")) {
                    item.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                    icon.setImageResource(R.drawable.ic_download);
                    target.setText(getString(R.string.download));
                } else {
                    item.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                    icon.setImageResource(R.drawable.ic_install);
                    target.setText(getString(R.string.install));
                }

                AppLogger.debug(AppLogger.tag(), "Download Manager : downloaded [" + success + "] url : " + url + " :: " + context.toString());

            }
        }
    }

    /**
     * Tells whether the download entry's ad type is listed in the comma-separated Remote Config
     * value disabled_download_ad_formats. Entries are trimmed and compared case-insensitively, so
     * " Foo ,bar" matches the type FOO. It returns false without remote config, without an ad
     * entry, or when the type is absent, which String.valueOf turns into "null". A cast or null
     * failure also gives false.
     */
    public boolean isAdFormatDisabled(HashMap target) {

        if(remoteConfig == null) {
            return false;
        }

        String adFormats = remoteConfig.getValue("disabled_download_ad_formats").asString();

        if (!target.containsKey("ad")) {
            return false;
        }

        try {
            String format = String.valueOf(((Map)target.get("ad")).get("type"));
            if (format != null && format.length() > 0) {
                if (!format.equalsIgnoreCase("null")) {
                    for (String s : adFormats.split(",")) {
                        if (format.toLowerCase().contentEquals(s.trim().toLowerCase())) {
                            return true;
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
        } catch (NullPointerException e) {
        }

        return false;
    }

    /**
     * Builds and shows the options dialog. Report is always present. Share is added when shareInfo
     * exists. "Translate to <language>" is added when PREF_TRANSLATE_ENABLE is set and the device
     * language is not English. Each click dismisses the dialog after acting.
     */
    public void showMoreOptions() {

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));

        View cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        menuOptions = new String[]{getString(R.string.report)};
        if (shareInfo != null) {
            ArrayList l = new ArrayList();
            l.addAll(Arrays.asList(menuOptions));
            l.add(getString(R.string.share));
            menuOptions = (String[]) l.toArray(new String[l.size()]);
        }

        if (prefs != null) {
            ArrayList l = new ArrayList();
            l.addAll(Arrays.asList(menuOptions));
            if (prefs.getBoolean("PREF_TRANSLATE_ENABLE", false)) {
                if (!Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                    l.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());
                    menuOptions = (String[]) l.toArray(new String[l.size()]);
                }
            }
        }

        final ListView listView = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, menuOptions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                String item = adapter.getItem(i);
                AppLogger.debug(AppLogger.tag(), " Option clicked ... ::::" + item);

                // Actions are matched by label text. Translation uses startsWith because its label
                // ends with the device language's display name.
                if (item.contentEquals(getString(R.string.report))) {
                    if (addonId != null) {
                        Intent intent = new Intent(context, ReportActivity.class);
                        intent.putExtra("ADDON_ID", addonId);
                        startActivity(intent);
                    }
                } else if (item.contentEquals(getString(R.string.share))) {
                    if (addonId != null) {
                        shareAddon();
                    }
                } else if (item.startsWith(getString(R.string.translate))) {
                    // The API takes the device language code, except Chinese, which is sent as
                    // zh-cn.
                    String lang = Locale.getDefault().getLanguage().toLowerCase();
                    if (lang.equalsIgnoreCase("zh")) {
                        lang = "zh-cn";
                    }
                    AppLogger.debug(AppLogger.tag(), "Translate to.. " + Locale.getDefault().getDisplayLanguage() + " : " + Locale.getDefault().getLanguage() + " :: " + lang);
                    translateDescription(lang);
                }
                dialog.dismiss();
            }
        });

        // The dialog window is sized to its content instead of the default width.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.show();
    }

    /**
     * Copies a downloaded file into Downloads/MCPEAddons on public storage and returns the target
     * path. The name is the last path segment of url. If a file with that name already exists, its
     * path is returned without copying. The path is also returned when copyFile fails, so callers
     * must check that the file exists.
     */
    public static String copyToPublicStorage(String url) {
        final File folder = new File((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)), "MCPEAddons");

        if (!folder.exists()) {
            folder.mkdir();
        }

        String fileName = url.substring(url.lastIndexOf("/"));
        fileName = fileName.replace("/", "");

        String destPath = folder.getAbsolutePath();

        File destFile = new File(destPath, fileName);
        if (destFile.exists()) {
            AppLogger.debug(AppLogger.tag(), "Copy To Public Storage : Exist : " + destFile.getAbsolutePath());
            return destFile.getAbsolutePath();
        }

        copyFile(url, fileName, destPath + "/");
        AppLogger.debug(AppLogger.tag(), "Copy To Public Storage : " + url + " :: " + destPath + "/" + fileName);

        return destPath + "/" + fileName;
    }

    /**
     * Copies the file to public storage and opens it with a VIEW intent, after a possible
     * interstitial. It returns true once launched, or once the version confirmation dialog is
     * shown. It returns false when the copy is missing or no app handles the intent;
     * scheduleInstall then rebuilds the list.
     */
    public boolean installAddon(String url) {

        showProgress();

        String copiedUrl = copyToPublicStorage(url);
        File filePath = new File(copiedUrl);
        if (filePath.exists()) {

            // The extension keeps its leading dot; on older systems pack.mcworld is sent with the
            // type application/.mcworld.
            String extend = copiedUrl.substring(copiedUrl.lastIndexOf("."));
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 file uris cannot be passed to other apps, so a FileProvider content
                // uri is used with a read grant. The authority has to match the provider declared
                // for the app.
                intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(this, "com.dradevik.mcpeaddons.provider", filePath));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(filePath), "application/" + extend);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            final Intent finalIntent = intent;

            /* Interstitial Ads */
            if (AppConfig.interstitialEnabled) {
                InterstitialAds.getInstance().showInterstitial(context, remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble() : 0, new InterstitialAds.InterstitialCloseListener() {
                    @Override
                    public void onDismiss() {
                        AppLogger.debug(AppLogger.tag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
                    }
                });
            }

            dismissProgress();

            // With a version warning, the launch waits for the user's choice in a dialog. The
            // method returns true at once, before the user has chosen.
            if (showVersionWarning) {
                try {
                    new MaterialDialog.Builder(context).content(getString(R.string.warnning_installed_version_low)).positiveText(getString(R.string.warnning_installed_version_low_continue)).positiveColorRes(R.color.slate).negativeText(getString(R.string.warnning_installed_version_low_cancel)).negativeColorRes(R.color.warm_pink).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();

                            try {
                                startActivity(finalIntent);
                                EventTracker tracker = EventTracker.getInstance();
                                Map params = new HashMap();
                                params.put("addonid", String.valueOf(addonId));
                                tracker.logEvent("Install Addon", params);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                                EventTracker tracker = EventTracker.getInstance();
                                Map obj = new Gson().fromJson("{'error':'not found minecraft'}", Map.class);
                                tracker.logEvent("Install Failed", obj);
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                } catch (MaterialDialog.DialogException e) {
                    e.printStackTrace();
                }
                return true;
            }

            try {
                startActivity(intent);
                EventTracker tracker = EventTracker.getInstance();
                Map params = new HashMap();
                params.put("addonid", String.valueOf(addonId));
                tracker.logEvent("Install Addon", params);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                EventTracker tracker = EventTracker.getInstance();
                Map obj = new Gson().fromJson("{'error':'not found minecraft'}", Map.class);
                tracker.logEvent("Install Failed", obj);

            }

        } else {
            Toast.makeText(context, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            dismissProgress();

            EventTracker tracker = EventTracker.getInstance();
            Map obj = new Gson().fromJson("{'error':'not found addon'}", Map.class);
            tracker.logEvent("Install Re-download", obj);

        }

        return false;
    }

    /**
     * Handles only entries whose url ends in .png, offering to save the photo or to open a how-to
     * page. It returns false for any other entry so the caller continues with the normal download.
     * It returns true once the dialog was built, which ends the caller's click handling.
     */
    public boolean showImageOptionsDialog(HashMap map) {

        if (!map.containsKey("url")) {
            return false;
        }
        final String url = String.valueOf(map.get("url"));
        if(!url.endsWith(".png")) {
            return false;
        }

        String md5 = null;
        if (map.containsKey("md5")) {
            md5 = map.get("md5").toString();
        }

        try {
            new MaterialDialog.Builder(context).items(new String[]{getString(R.string.dialog_skin_option_save_photo), getString(R.string.dialog_skin_option_how_to)}).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                    if (which == 0) {
                        // Without the permission, the entry is parked in pendingPhotoMap and the
                        // 999 result handler reopens this dialog after a grant.
                        if (AddonDetailActivity.requestPermissionIfNeeded(AddonDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999)) {
                            AppLogger.debug(AppLogger.tag(), "Permission Requested...");
                            pendingPhotoMap = map;
                            return;
                        } else {
                            // Saving reuses startDownload with an empty md5, which passes its null
                            // check, and no progress bar.
                            startDownload(addonId, url, "", null, null);
                        }
                    } else if (which == 1) {
                        Intent intent = new Intent(context, HelpActivity.class);
                        intent.putExtra("WEBVIEW_TITLE", text.toString());

                        // The how-to page url comes from Remote Config. Without remote config the
                        // NullPointerException is caught and an empty url is passed on.
                        String url = "";
                        try {
                            AppLogger.debug(AppLogger.tag(), "Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                            url = remoteConfig.getValue("skin_import_tutorial_url").asString();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        intent.putExtra("WEBVIEW_URL", url);
                        startActivity(intent);

                    }

                    dialog.dismiss();
                }
            }).show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Rebuilds every download row on the main thread. The row's look (Install or Download) comes
     * from DownloadManager.isDownloaded, and a running download shows its bar at 0 until progress
     * arrives. Each row is registered in downloadViews so listener updates can find it. A null
     * downloadItems list does nothing.
     */
    public void refreshDownloadList() {
        if (downloadItems == null) {
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    contentDownloadLayout.removeAllViewsInLayout();

                    int index = 0;

                    for (Object obj : downloadItems) {

                        if (obj instanceof HashMap) {

                            final HashMap map = (HashMap) obj;
                            View item = getLayoutInflater().inflate(R.layout.item_download, null, false);
                            final String url = ValueConverter.convert(map.get("url"), String.class, "");
                            if (url.length() == 0) {

                            } else {
                                final String keyForDownloadViews = McpeUtils.keyForUrl(url);

                                String typeInfo = "(" + ValueConverter.convert(map.get("title"), String.class, "") + ")";
                                String fileSizeString = null;

                                if (map.containsKey("length")) {
                                    // length is parsed as a double and truncated to long, so both
                                    // 2048 and 2048.0 are accepted. The formatted size is appended
                                    // after " - " and drawn at 70% below.
                                    fileSizeString = " - " + McpeUtils.formatSize((long) Double.parseDouble(String.valueOf(map.get("length"))), true);
                                    typeInfo += fileSizeString;
                                }

                                ImageView imageView = item.findViewById(R.id.img_icon);
                                TextView textView = item.findViewById(R.id.txt_ref_type);
                                TextView titleView = item.findViewById(R.id.txt_ref_title);

                                if (DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
                                    item.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                                    imageView.setImageResource(R.drawable.ic_install);
                                    textView.setText(getString(R.string.install));
                                } else {
                                    item.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                                    imageView.setImageResource(R.drawable.ic_download);
                                    textView.setText(getString(R.string.download));
                                }

                                boolean downloading = DownloadManager.getInstance().isDownloading(url);
                                final ProgressBar progress = item.findViewById(R.id.progress);
                                progress.setVisibility(View.INVISIBLE);
                                progress.setTag(url);
                                if (downloading) {
                                    AppLogger.debug(AppLogger.tag(), "Downloading ::: " + url);
                                    progress.setVisibility(View.VISIBLE);
                                    progress.setProgress(0);
                                }

                                if (fileSizeString == null) {
                                    titleView.setText(typeInfo);
                                } else {

                                    // The span covers the first occurrence of the size part in the
                                    // label, through its length, so only that suffix is shrunk.
                                    SpannableString sizedLabel = new SpannableString(typeInfo);

                                    int startIndex = typeInfo.indexOf(fileSizeString);
                                    int endIndex = startIndex + fileSizeString.length();
                                    sizedLabel.setSpan(new RelativeSizeSpan(0.70f), startIndex, endIndex, 0); // set size
                                    titleView.setText(sizedLabel, TextView.BufferType.SPANNABLE);

                                }

                                item.findViewById(R.id.btn_content).setTag(map);
                                // Decides the row's action at tap time, not from the state when
                                // the row was built. A running download asks whether to stop. A
                                // .png entry opens the photo dialog. A file not yet downloaded may
                                // show an ad, then starts downloading. A finished download goes
                                // through the notice and the rewarded ad before installing.
                                item.findViewById(R.id.btn_content).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        boolean downloading = DownloadManager.getInstance().isDownloading(url);
                                        boolean downloaded = DownloadManager.getInstance().isDownloaded(context, addonId, url);

                                        AppLogger.debug(AppLogger.tag(), "Download ::: " + v.getTag() + " ::: " + downloaded);

                                        if (downloading) {
                                            showStopDownloadDialog(url);
                                            return;
                                        } else if (downloading && !downloaded) {
                                            AppLogger.debug(AppLogger.tag(), "Downloading ::: " + keyForDownloadViews);
                                            return;
                                        } else {
                                            HashMap tagged = (HashMap) v.getTag();

                                            if(showImageOptionsDialog(tagged)) {
                                                return;
                                            }

                                            if (!downloaded) {

                                                boolean disabledAds  = isAdFormatDisabled(tagged);


                                                // An ad entry whose format is not disabled opens its
                                                // url in the in-app web screen and the download
                                                // starts as well. Without such an entry, an
                                                // interstitial may be shown instead.
                                                if(tagged.containsKey("ad") && !disabledAds) {

                                                    try {
                                                        Intent intent = new Intent(context, AdflyActivity.class);
                                                        intent.putExtra("WEBVIEW_TITLE", "");
                                                        intent.putExtra("WEBVIEW_URL", ((HashMap)tagged.get("ad")).get("url").toString());
                                                        startActivity(intent);
                                                    } catch (ClassCastException e) {
                                                        e.printStackTrace();
                                                    } catch (NullPointerException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                else if (AppConfig.interstitialEnabled) {
                                                    // Without remote config the download ratio is 1, not
                                                    // 0. An entry with interruptable set to false forces
                                                    // the ratio to 0.
                                                    double ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble() : 1;

                                                    /* Not interruptable downloads show no interstitial */
                                                    if (tagged.containsKey("interruptable")) {
                                                        if (!(Boolean) tagged.get("interruptable")) {
                                                            ratio = 0;
                                                        }
                                                    }

                                                    InterstitialAds.getInstance().showInterstitial(context, ratio, new InterstitialAds.InterstitialCloseListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            AppLogger.debug(AppLogger.tag(), "ADS] [Interstitial] Interstitial Ads dismissed.. download");
                                                        }
                                                    });
                                                }
                                                // md5 and url stay null when their keys are missing;
                                                // startDownload then shows the invalid-hash error.
                                                String md5 = null;
                                                if (tagged.containsKey("md5")) {
                                                    md5 = tagged.get("md5").toString();
                                                }
                                                String dUrl = null;
                                                if (tagged.containsKey("url")) {
                                                    dUrl = String.valueOf(tagged.get("url"));
                                                }
                                                startDownload(addonId, dUrl, md5, progress, null);

                                            } else {

                                                String vUrl = null;
                                                if (tagged.containsKey("url")) {
                                                    vUrl = String.valueOf(tagged.get("url"));
                                                }
                                                // The notice dialog is skipped once
                                                // DO_NOT_SHOW_AGAIN is stored. Both of its buttons
                                                // continue to the rewarded ad; the negative button
                                                // also stores the flag.
                                                if (prefs.getBoolean("DO_NOT_SHOW_AGAIN", false)) {
                                                    runAfterRewardedAd(vUrl);
                                                } else {
                                                    try {
                                                        final String finalVUrl = vUrl;
                                                        new MaterialDialog.Builder(context).content(R.string.dialg_black_out_content).positiveText(R.string.dialg_black_out_btn_ok).positiveColorRes(R.color.slate).negativeText(R.string.dialg_black_out_btn_do_not_show_again).negativeColorRes(R.color.warm_pink).onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                dialog.dismiss();
                                                                runAfterRewardedAd(finalVUrl);
                                                            }
                                                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                dialog.dismiss();
                                                                // commit writes synchronously, so the flag is stored
                                                                // before the ad flow starts.
                                                                prefs.edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();
                                                                runAfterRewardedAd(finalVUrl);
                                                            }
                                                        }).show();
                                                    } catch (MaterialDialog.DialogException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });

                                // Registered under the url's key, replacing any row from an
                                // earlier build, so listener updates reach the row on screen.
                                downloadViews.put(keyForDownloadViews, item);
                                contentDownloadLayout.addView(item);
                                index++;
                                // index counts the rows added so far, and a 16dp spacer follows
                                // each row while that count is below the list size.
                                if (index < downloadItems.size()) {
                                    View v = new View(context);
                                    v.setBackgroundColor(Color.TRANSPARENT);
                                    v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(16)));
                                    contentDownloadLayout.addView(v);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Installs a downloaded file. If it is no longer on disk, the list is rebuilt so the row shows
     * Download again. Without storage permission, the path is parked in pendingUrl for the code
     * 998 result. Otherwise the progress dialog is shown and installAddon runs 500 ms later; a
     * false result rebuilds the list.
     */
    public void scheduleInstall(String url) {
        if (!DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
            refreshDownloadList();
        } else {

            final String installPath = DownloadManager.getInstance().getFilePath(context, addonId, url);

            if (requestPermissionIfNeeded(AddonDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 998)) {
                AppLogger.debug(AppLogger.tag(), "Permission Requested...");
                pendingUrl = installPath;
            } else {

                showProgress();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!installAddon(installPath)) {
                            refreshDownloadList();
                        }

                        dismissProgress();

                    }
                }, 500);
            }

        }
    }

    /**
     * Posted like showProgress, so a show posted earlier is dismissed by this call. The dialog is
     * created here if it does not exist yet, so dismiss always has an object to act on.
     */
    public void dismissProgress() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only from the Share option, which exists only when shareInfo is set. Nothing happens
     * when shareInfo has no url.
     */
    public void shareAddon() {

        if (shareInfo.containsKey("url")) {
            shareText(String.valueOf(shareInfo.get("url")));
        }

    }

    /**
     * Builds one text/plain send intent per app that handles one, each aimed at that package. The
     * first becomes the chooser's base intent and the rest are listed as initial intents. When no
     * app handles text/plain, nothing is shown.
     */
    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!list.isEmpty()) {
            List<Intent> targetedIntents = new ArrayList<>();

            for (ResolveInfo resolveInfo : list) {

                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedIntent = new Intent(Intent.ACTION_SEND);
                targetedIntent.setType("text/plain");
                // The condition reduces to the package being one of the three names tested
                // positively. Any package that matches a mail name is already different from the
                // excluded one.
                if ("com.facebook.android".equals(packageName) || !"com.twitter.android".equals(packageName) && ("com.google.android.gm".equals(packageName) || "com.android.email".equals(packageName))) {

                    targetedIntent.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                }
                targetedIntent.putExtra(Intent.EXTRA_TEXT, text);
                targetedIntent.setPackage(packageName);
                targetedIntents.add(targetedIntent);
            }
            Intent chooser = Intent.createChooser(targetedIntents.remove(0), "Share..");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[0]));
            startActivity(chooser);
        }
    }

    /**
     * Posts the show to the main thread, creating the dialog on first use. The dialog is not
     * cancelable, so a matching dismissProgress must follow.
     */
    public void showProgress() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the API on a background thread to translate this add-on's text into lang. The result is
     * a map from source phrase to translated phrase. On success, each key in the current
     * description is replaced by its value on the main thread. Failures only close the progress
     * dialog.
     */
    public void translateDescription(final String lang) {

        showProgress();

        new Thread() {
            @Override
            public void run() {

                ApiClient.getInstance().translate(addonId, lang, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(boolean success, String msg, Object data) {

                        AppLogger.debug(AppLogger.tag(), "TEST " + success + " ] " + data);
                        dismissProgress();

                        if (success) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    String original = String.valueOf(descriptionView.getText());
                                    String replaced = original;

                                    try {
                                        Map map = JsonConverter.toMap((JSONObject) data);
                                        Iterator keys = map.keySet().iterator();
                                        while (keys.hasNext()) {
                                            String key = String.valueOf(keys.next());
                                            // Replacements run one key after another on the
                                            // running text, so a later key also sees earlier
                                            // results. With {"Hello": "Hola"}, "Hello world"
                                            // becomes "Hola world". setText with a String drops
                                            // any link spans.
                                            replaced = replaced.replace(key, String.valueOf(map.get(key)));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    descriptionView.setText(replaced);
                                }
                            });

                        }

                    }
                });
            }
        }.start();
    }

    /**
     * When this is the only activity in its task, the main screen is started first and no result
     * is prepared. Otherwise, after a rating change, the stored map is returned as UPDATE_INFO
     * with bookmarked set to false. All fragments are removed, each in its own transaction, before
     * finishing with the reverse animation.
     */
    @Override
    public void finish() {
        if (isTaskRoot()) {
            AppLogger.debug(AppLogger.tag(), "Need to start new..");
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            resultPending = false;
        }

        if (resultPending) {
            Intent intent = getIntent();
            if (intent.getSerializableExtra("EXTRA_INFO") != null) {
                if (intent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {
                    HashMap info = (HashMap) intent.getSerializableExtra("EXTRA_INFO");
                    info.put("bookmarked", false);
                    intent.putExtra("UPDATE_INFO", info);
                    setResult(RESULT_OK, intent);
                }
            }
        }

        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(f);
                transaction.commit();
            }
        }

        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Handles the ReviewActivity result for request 600. A missing or empty add-on id is only
     * logged. With a RATE map, the stored map's stat.rate is replaced and written back into the
     * intent. The page is then filled again and resultPending is set so finish returns the change.
     * This happens only when the stored map already has a stat entry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLogger.debug(AppLogger.tag(), "Activity Result..." + data + ", " + requestCode);
        if (resultCode == RESULT_OK && requestCode == 600) {
            if (data != null) {

                String addonid = null;
                if (data.hasExtra("EXTRA_ADDON_ID")) {
                    addonid = data.getStringExtra("EXTRA_ADDON_ID");
                }

                if (addonid == null || addonid.length() == 0) {
                    AppLogger.debug(AppLogger.tag(), "Update falied... empty addonId " + addonid);
                } else if (data.hasExtra("RATE")) {
                    HashMap rate = (HashMap) data.getSerializableExtra("RATE");

                    HashMap info = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
                    if (info.containsKey("stat")) {
                        HashMap stat = (HashMap) info.get("stat");
                        stat.put("rate", rate);
                        info.put("stat", stat);

                        getIntent().putExtra("EXTRA_INFO", info);
                        populateAddon(info);
                        resultPending = true;
                    }
                }
            }
        }
    }

    /**
     * Measures the display again and re-runs layoutForScreen, so tablets switch between one and
     * two columns on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        AppLogger.debug(AppLogger.tag(), "Screen Orientation " + point.x + ", " + point.y);
        layoutForScreen(point.x, point.y);
    }

    /**
     * A still-visible progress dialog is dismissed before the window goes away, and the shared
     * DownloadManager is reset, the same call populateAddon makes before registering its keys.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        DownloadManager.getInstance().reset();
        AppLogger.debug(AppLogger.tag(), "Download Manager reset " + context.toString());
        super.onDestroy();
    }

    /**
     * Each resume may show an interstitial, with the ratio ad_fullscreen_ratio_resume, or 0
     * without remote config.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.interstitialEnabled) {
            InterstitialAds.getInstance().showInterstitial(context, remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0, null);
        }
    }

}
