/*
 * Shows an exit screen with an optional native ad, six promoted app tiles and a flipping rate-us
 * banner that opens a rating dialog. onCreate builds everything. It places the cached exit ad if
 * there is one. It binds the tiles from a JSON script file, or from six built-in defaults when the
 * file text is empty. It then polls until ads are reported loaded and rebinds from the file again.
 * Three main-looper handlers drive the timing: pollHandler for that poll, flipHandler for the
 * banner flip every 1500 ms, and handHandler for the dialog's hand hint, which
 * HandAnimationListener reaches through package-visible fields. The chosen rating decides whether
 * the submit button opens the store or a feedback email.
 */
package com.velradex.dont.touch.my.phone.exitpage_new;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.ads.holder.NativeAdHolder;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.dont.touch.my.phone.MainActivity;
import com.velradex.dont.touch.my.phone.R;
import com.velradex.dont.touch.my.phone.SimpleRatingBar;
import com.velradex.dont.touch.my.phone.application.LockApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import model.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.FeatureFlags;

public class ExitActivity extends AppCompatActivity implements SimpleRatingBar.OnRatingBarChangeListener {

    /**
     * Backing list for the tiles. bindAppList's click listeners hold this same object, so the
     * in-place clear and addAll in the poll's refresh change what later taps open.
     */
    private ArrayList<AppInfo> appList;

    /**
     * Runs the ads-loaded poll. It is cleared in onDestroy so a pending check does not run after
     * the activity is destroyed.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    private LinearLayout nativeContainer;
    private NativeAdHolder adHolder;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;

    /**
     * Text read at creation. It stays null if readScriptFile throws, and onCreate treats that the
     * same as an empty file.
     */
    private String scriptText;

    /**
     * Parallel to appTitleIds: slot i pairs image i with title i, so both arrays must keep the
     * same length, six here.
     */
    private final int[] appImageIds = {
            R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
            R.id.app_image_4, R.id.app_image_5, R.id.app_image_6
    };
    private final int[] appTitleIds = {
            R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6
    };
    /**
     * Holds one entry per slot, filled once in onCreate in id order. bindAppList indexes it
     * alongside the app list.
     */
    private final ArrayList<AppItemHolder> itemHolders = new ArrayList<>();

    /**
     * Set in onCreate before the first read, and readScriptFile depends on it being set.
     */
    private String exitAdsPath;

    /**
     * These are package-visible so HandAnimationListener can reach them. handImage and ratingBar
     * point into the current dialog and are replaced each time showRateDialog runs.
     */
    ImageView handImage;
    Animation handUpAnim;
    SimpleRatingBar ratingBar;
    /**
     * The star count the user picked in the dialog, where 0 means nothing chosen yet. It is reset
     * to 0 whenever the dialog opens or the hand hint starts.
     */
    float rating;
    private TextView rateUsText;
    private TextView rateTextView;

    private RelativeLayout rateUsLayout;

    /**
     * Private preference file where onRateSubmit records that the submit button was pressed.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Dialog rateDialog;

    /**
     * Holds only the hand hint's 800 ms restart, posted by HandAnimationListener, so
     * stopHandAnimation can cancel it by emptying this handler.
     */
    final Handler handHandler = new Handler(Looper.getMainLooper());
    /**
     * Schedules the first flip and every later one. stopFlipping empties it to halt the banner.
     */
    private final Handler flipHandler = new Handler(Looper.getMainLooper());

    /**
     * Cached views for one promoted app slot, so rebinding does not repeat findViewById.
     */
    private static class AppItemHolder {
        ImageView image;
        TextView title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exit_net);

        // All setup below runs in one try. An exception at any step skips the remaining setup and
        // is only logged.
        try {
            // Fullscreen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            } else {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            String root;
            // The flag picks app-specific external storage or the shared external root. Both roots
            // lead to the same relative script path.
            if (FeatureFlags.useAppSpecificStorage()) {
                root = getExternalFilesDir(null).getAbsolutePath();
            } else {
                root = Environment.getExternalStorageDirectory() + "";
            }
            exitAdsPath = root + "/.Visu/scripts/vs_exitAds.txt";

            // Native ad placeholder
            FrameLayout adPlaceHolder = findViewById(R.id.popup_adplaceholder);
            nativeContainer = findViewById(R.id.nativeLinear);
            final Animation animationFadeIn;

            // Takes the ad that the app-wide ads manager holds for this screen. With no holder or
            // no ad, both the placeholder and its container are hidden, so no ad area shows.
            adHolder = LockApplication.getInstance().getAdsManager().getExitNativeAdHolder();
            if (adHolder != null) {
                nativeAd = adHolder.getNativeAd();
            }

            if (nativeAd != null) {
                // The ad layout is inflated without a parent. The placeholder's old children are
                // removed first so only this ad view remains.
                View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                nativeAdView = adView.findViewById(R.id.ad);
                populateNativeAd(nativeAd, nativeAdView);
                adPlaceHolder.removeAllViews();
                adPlaceHolder.addView(adView);
                adPlaceHolder.invalidate();
            } else {
                adPlaceHolder.setVisibility(View.GONE);
                nativeContainer.setVisibility(View.GONE);
            }

            animationFadeIn = AnimationUtils.loadAnimation(ExitActivity.this, R.anim.exit_anim);
            // This overrides the duration from the animation resource. The same Animation object
            // starts on all six tile images, so they fade in together.
            animationFadeIn.setDuration(1700);
            handUpAnim = AnimationUtils.loadAnimation(ExitActivity.this, R.anim.hand_up);

            rateUsLayout = findViewById(R.id.rate_us_relative_layout);

            rateUsText = findViewById(R.id.rate_us);

            Button exit = findViewById(R.id.exit);

            // Opened before the listeners are attached, because onRateSubmit writes through prefs.
            prefs = getApplicationContext().getSharedPreferences("RatePreference", Context.MODE_PRIVATE);

            // The banner text and the banner layout both open the same rate dialog. The exit
            // button just finishes the activity.
            rateUsText.setOnClickListener(this::onRateUsClick);
            rateUsLayout.setOnClickListener(this::onRateLayoutClick);
            exit.setOnClickListener(this::onExitClick);

            // Cache ImageView/TextView refs once
            for (int i = 0; i < appImageIds.length; i++) {
                AppItemHolder holder = new AppItemHolder();
                holder.image = findViewById(appImageIds[i]);
                holder.title = findViewById(appTitleIds[i]);
                holder.image.startAnimation(animationFadeIn);
                itemHolders.add(holder);
            }

            appList = new ArrayList<>();
            try {
                scriptText = readScriptFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only empty or unreadable text falls back to the built-in entries. Non-empty text
            // that fails to parse gives an empty list, and then the tiles keep whatever the layout
            // shows.
            if (scriptText != null && scriptText.length() > 0) {
                appList = parseAppList(scriptText);
            } else {
                // Takes indexes 0 to 5 of ExitAdTimer's link and name arrays, so each needs at
                // least six entries.
                for (int i = 0; i < 6; i++) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setPlayStoreLink(ExitAdTimer.APP_LINKS[i]);
                    appInfo.setAppName(ExitAdTimer.APP_NAMES[i]);
                    appList.add(appInfo);
                }
            }

            // appList may be the freshly parsed list here. The poll below mutates this same object
            // later.
            bindAppList(appList);

            // Polls until the scripts are available, then reloads the app list from the file
            Runnable checkAdsRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.areAdsLoaded()) {
                            // pollHandler already runs on the main looper, so runOnUiThread runs
                            // this straight away. The 500 ms wait comes from applyScriptDelayed.
                            runOnUiThread(this::applyScriptDelayed);
                        } else {
                            pollHandler.postDelayed(this, 2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                private void applyScriptDelayed() {
                    new Handler(Looper.getMainLooper()).postDelayed(this::applyScript, 500);
                }

                private void applyScript() {
                    String text = null;
                    try {
                        text = readScriptFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Nothing changes while the file is still empty. A parse that yields no
                    // entries also leaves the current list in place, because clear is skipped and
                    // addAll adds nothing.
                    if (text != null && text.length() > 0) {
                        ArrayList<AppInfo> tempAppList = parseAppList(text);
                        if (tempAppList.size() > 0) {
                            appList.clear();
                        }
                        appList.addAll(tempAppList);
                        bindAppList(appList);
                    }
                }
            };
            // With zero delay, the first check runs as soon as the main looper gets to it, after
            // onCreate returns.
            pollHandler.postDelayed(checkAdsRunnable, 0);

            // The first flip waits 1500 ms, and after that flipRunnable reposts itself.
            flipHandler.postDelayed(this::startFlipping, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFlipping() {
        // The first run goes through the view's queue. Later runs are posted by flipRunnable
        // itself on flipHandler.
        rateUsLayout.post(flipRunnable);
    }

    // Alternates between the "rate us" text and layout with a circular reveal
    private final Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            // The direction comes from rateUsText. If the text is showing, the layout is revealed
            // over it; otherwise the text is revealed over the layout. The covered view ends GONE
            // when the reveal finishes, so the next run goes the other way.
            try {
                if (rateUsText.getVisibility() == View.VISIBLE) {
                    // Brought to front and made invisible first, so the circle uncovers it on top
                    // of the text, which is still visible.
                    rateUsLayout.bringToFront();
                    rateUsLayout.setVisibility(View.INVISIBLE);
                    // Below API 21 circular reveal is unavailable, so the views swap at once. The
                    // finally block still schedules the next flip after this return.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (rateUsText.getVisibility() == View.VISIBLE) {
                            rateUsText.setVisibility(View.GONE);
                        }
                        rateUsLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    try {
                        // The circle grows from the middle of the left edge. For a 300x100 view it
                        // goes from (0,50) to radius 600. That is more than the roughly 304 px to
                        // the far corners, so the whole view is covered.
                        int centerY = (rateUsLayout.getHeight()) / 2;
                        int endRadius = (rateUsLayout.getWidth()) * 2;
                        Animator anim = ViewAnimationUtils.createCircularReveal(
                                rateUsLayout, 0, centerY, 0, endRadius);
                        // A 1000 ms reveal inside a 1500 ms flip period, so each reveal ends
                        // before the next run checks visibility.
                        anim.setDuration(1000);
                        rateUsLayout.setVisibility(View.VISIBLE);
                        anim.start();
                        // The end callback is what hides the text, and that sets the direction for
                        // the next run.
                        anim.addListener(new AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (rateUsText.getVisibility() == View.VISIBLE) {
                                    rateUsText.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}

                            @Override
                            public void onAnimationStart(Animator animation) {}
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    rateUsText.bringToFront();
                    rateUsText.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (rateUsLayout.getVisibility() == View.VISIBLE) {
                            rateUsLayout.setVisibility(View.GONE);
                        }
                        rateUsText.setVisibility(View.VISIBLE);
                        return;
                    }
                    try {
                        // Same geometry as the other direction, measured on the text view.
                        int centerY = (rateUsText.getHeight()) / 2;
                        int endRadius = (rateUsText.getWidth()) * 2;
                        Animator anim = ViewAnimationUtils.createCircularReveal(
                                rateUsText, 0, centerY, 0, endRadius);
                        anim.setDuration(1000);
                        rateUsText.setVisibility(View.VISIBLE);
                        anim.start();
                        anim.addListener(new AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (rateUsLayout.getVisibility() == View.VISIBLE) {
                                    rateUsLayout.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}

                            @Override
                            public void onAnimationStart(Animator animation) {}
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // In finally, so the loop keeps going even when a branch returns early or throws.
                // Only stopFlipping or onDestroy ends it.
                flipHandler.postDelayed(this, 1500);
            }
        }
    };

    /**
     * Resets rating so HandAnimationListener treats the dialog as untouched and keeps looping the
     * hint.
     */
    private void startHandAnimation() {
        try {
            rating = 0;
            handImage.startAnimation(handUpAnim);
            handImage.setVisibility(View.VISIBLE);
            handUpAnim.setAnimationListener(new HandAnimationListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flipping stays stopped after the dialog closes, because startFlipping is only scheduled from
     * onCreate.
     */
    private void onRateLayoutClick(View v) {
        try {
            showRateDialog();
            stopFlipping();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onExitClick(View v) {
        finish();
    }

    /**
     * Same action as the layout click, so a tap opens the dialog whichever banner face is showing.
     */
    private void onRateUsClick(View v) {
        try {
            showRateDialog();
            stopFlipping();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Full onDestroy cleanup
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the three handlers drops the poll, flip and hand-hint callbacks still pending
        // on them. The dialog is dismissed only if it is showing, and the ad view is destroyed
        // before its reference is dropped.
        try {
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (handHandler != null) {
                handHandler.removeCallbacksAndMessages(null);
            }
            if (flipHandler != null) {
                flipHandler.removeCallbacksAndMessages(null);
            }
            if (rateDialog != null && rateDialog.isShowing()) {
                rateDialog.dismiss();
                rateDialog = null;
            }
            if (adHolder != null) {
                adHolder = null;
            }
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the file's lines with no separator, so line breaks vanish: the lines {"a": and 1}
     * become {"a":1}. Returns an empty string when the file is missing, and also on a read error,
     * since any partial text is deleted. It never returns null.
     */
    public String readScriptFile() {
        StringBuilder sb = new StringBuilder();
        File filePath = new File(exitAdsPath);
        if (filePath.exists()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(filePath));
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (sb.length() > 0) {
                    sb.delete(0, sb.length());
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Tries the stored link as given first. If nothing handles it, a web store URL is built from
     * the text after the first '=': a link ending in id=com.example.app yields com.example.app.
     * With more '=' signs only that second segment is kept. With none, the index throws into the
     * outer catch and nothing opens.
     */
    private void openAppLink(ArrayList<AppInfo> listData, int position, View view) {
        try {
            try {
                Uri uri = Uri.parse(listData.get(position).getPlayStoreLink());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                            + listData.get(position).getPlayStoreLink().split("=")[1]);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    // Reached only when neither link has a handler.
                    Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the slots whose index is below both the holder count and the list size. With
     * three entries, slots 3 to 5 keep their previous text, icon and click listener.
     */
    private void bindAppList(ArrayList<AppInfo> listData) {
        try {
            // Reuse cached holders
            for (int i = 0; i < itemHolders.size(); i++) {
                AppItemHolder holder = itemHolders.get(i);
                if (i < listData.size()) {
                    holder.title.setText(listData.get(i).getAppName());
                    holder.image.setContentDescription(listData.get(i).getAppName());
                    // The icon is set only from a local file that exists; otherwise the slot keeps
                    // its current image. The remote icon link is not used here.
                    if (listData.get(i).getLocalIconPath() != null) {
                        try {
                            File file = new File(listData.get(i).getLocalIconPath());
                            if (file.exists()) {
                                // Above API 22 the file goes through the FileProvider authority in
                                // the provider string. Older versions use a plain file URI.
                                Uri uri = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                                        ? FileProvider.getUriForFile(ExitActivity.this,
                                        getString(R.string.provider), file)
                                        : Uri.fromFile(file);
                                holder.image.setImageURI(uri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The listener captures listData itself, so a tap opens whatever sits at this
                    // position when it is clicked.
                    final int position = i;
                    holder.image.setOnClickListener(view -> openAppLink(listData, position, view));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a top-level object with an exit_ads array. Each entry needs app_name, app_icon_link,
     * app_play_store_link and an integer version_number. A missing key throws to the outer catch
     * and ends parsing, returning the entries already added: if the third entry lacks
     * version_number, two come back. Invalid JSON or a missing exit_ads gives an empty list.
     */
    private ArrayList<AppInfo> parseAppList(String data) {
        ArrayList<AppInfo> items = new ArrayList<>();
        try {
            JSONObject appsObject = new JSONObject(data);
            if (appsObject != JSONObject.NULL) {
                JSONArray appArray = appsObject.getJSONArray("exit_ads");
                if (appArray != null && appArray.length() > 0) {
                    for (int i = 0; i < appArray.length(); i++) {
                        JSONObject appJson = appArray.getJSONObject(i);
                        if (appJson != JSONObject.NULL) {
                            AppInfo appInfo = new AppInfo();

                            appInfo.setAppName(appJson.getString("app_name"));
                            appInfo.setAppIconLink(
                                    appJson.getString("app_icon_link"));
                            // Only this key is optional: its own catch lets the entry go on
                            // without a local icon path.
                            try {
                                String imageLocalPath = appJson
                                        .getString("local_path_for_app_icon");
                                if (imageLocalPath != null) {
                                    appInfo.setLocalIconPath(imageLocalPath);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            appInfo.setPlayStoreLink(appJson.getString("app_play_store_link"));
                            appInfo.setVersionNumber(appJson.getInt("version_number"));
                            items.add(appInfo);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Builds a new dialog on every call and resets rating, so each opening starts with no stars
     * chosen.
     */
    private void showRateDialog() {
        try {
            rating = 0;
            rateDialog = new Dialog(this);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.dialog_rate_app);
            rateDialog.setCanceledOnTouchOutside(false);
            rateDialog.setCancelable(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the current window attributes, so only width and height change when they are
            // applied below.
            lp.copyFrom(Objects.requireNonNull(rateDialog.getWindow()).getAttributes());
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            handImage = rateDialog.findViewById(R.id.hand_image_view);

            ImageView closeBtn = rateDialog.findViewById(R.id.close_rate_dialog);
            rateTextView = rateDialog.findViewById(R.id.rate_5_stars);
            ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);

            ratingBar.setOnRatingBarChangeListener(this);
            closeBtn.setOnClickListener(this::onDialogCloseClick);

            // Posted 200 ms out, so show() at the end of this method has already run when the hint
            // starts.
            new Handler(Looper.getMainLooper()).postDelayed(this::startHandAnimation, 200);

            rateTextView.setOnClickListener(this::onRateSubmit);

            rateDialog.getWindow().setAttributes(lp);
            // A transparent window background, so only the layout's own drawing shows around the
            // content.
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Any dismissal stops the hand hint and cancels its pending restart. That includes the
            // close button, back (the dialog is cancelable) and the store path after submit.
            rateDialog.setOnDismissListener(this::onRateDialogDismissed);
            // Skipped while the activity is finishing.
            if (!isFinishing() && rateDialog != null && !rateDialog.isShowing()) {
                rateDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDialogCloseClick(View v) {
        rateDialog.dismiss();
    }

    private void onRateDialogDismissed(DialogInterface dialog) {
        stopHandAnimation();
    }

    /**
     * Clears handHandler first, so a pending 800 ms restart does not bring the hand back after it
     * is hidden.
     */
    private void stopHandAnimation() {
        try {
            handHandler.removeCallbacksAndMessages(null);
            handImage.clearAnimation();
            handImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeCallbacksAndMessages(null) also drops a first startFlipping still waiting from
     * onCreate. A tap within the first 1500 ms therefore keeps the banner from ever flipping.
     */
    private void stopFlipping() {
        try {
            flipHandler.removeCallbacks(flipRunnable);
            flipHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRatingBarChange(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
        // Changes not made by the user are ignored and leave rating as it was.
        if (fromUser) {
            try {
                this.rating = rating;
                stopHandAnimation();
                // The label shows which path onRateSubmit will take. 3 or fewer stars show the
                // feedback text; anything above 3, such as 3.5, shows the rate text.
                if (rating <= 3) {
                    rateTextView.setText(getString(R.string.feedback));
                } else {
                    rateTextView.setText(getString(R.string.rate_5_star));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The "RateClick" flag is written on every submit, whichever path follows. A rating of 0
     * (nothing chosen) or above 3, as the button's label says, opens the store and closes the
     * dialog. Anything between opens an email and leaves the dialog open.
     */
    private void onRateSubmit(View v) {
        try {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("RateClick", true);
            prefsEditor.apply();

            if (rating == 0) {
                openStore();
                if (rateDialog != null && rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
            } else if (!(rating > 3)) {
                try {
                    // Builds the email body from device details. The screen line reads like
                    // "Screen: 1080 X2400", width first with no space after X.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // API 30 and up read the display's real metrics. Older versions read the
                    // default display's metrics through the window manager.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getDisplay().getRealMetrics(displayMetrics);
                    } else {
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    }
                    int height = displayMetrics.heightPixels;
                    int width = displayMetrics.widthPixels;
                    String message = "\n Model: " + Build.MODEL + " (" + Build.MANUFACTURER + ")";
                    message += "\n OS: " + Build.VERSION.RELEASE;
                    message += "\n Device: " + Build.DEVICE;
                    message += "\n Screen: " + width + " X" + height;
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"support@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // The dialog stays open on this path, so the user can still change the rating
                    // afterwards.
                    startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                openStore();
                if (rateDialog != null && rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the market URI first, then the web link from the app_link string. The toast shows only
     * when neither can be handled.
     */
    private void openStore() {
        try {
            try {
                Uri uri = Uri.parse("market://details?id=com.velradex.dont.touch.my.phone");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                try {
                    Uri uri = Uri.parse(getString(R.string.app_link));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the config disables native ads. onCreate still adds the inflated ad layout
     * to the placeholder in that case.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        try {
            if (LockApplication.getInstance().getAdConfig().isNativeAdEnabled()) {
                MediaView mediaView = adView.findViewById(R.id.ad_media);
                // Asset views are registered before setNativeAd at the end, which the ads library
                // needs in order to tie the ad to them.
                adView.setMediaView(mediaView);
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                adView.setIconView(adView.findViewById(R.id.ad_app_icon));

                if (adView.getHeadlineView() != null) {
                    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
                }
                // Each optional asset hides its view when the ad lacks it and shows it with the
                // ad's content otherwise.
                if (nativeAd.getBody() == null && adView.getBodyView() != null) {
                    adView.getBodyView().setVisibility(View.GONE);
                } else if (adView.getBodyView() != null) {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                }
                if (nativeAd.getCallToAction() == null && adView.getCallToActionView() != null) {
                    adView.getCallToActionView().setVisibility(View.GONE);
                } else if (adView.getCallToActionView() != null) {
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                }
                if (nativeAd.getIcon() == null && adView.getIconView() != null) {
                    adView.getIconView().setVisibility(View.GONE);
                } else if (adView.getIconView() != null) {
                    ((ImageView) adView.getIconView()).setImageDrawable(
                            nativeAd.getIcon().getDrawable());
                    adView.getIconView().setVisibility(View.VISIBLE);
                }

                // Images the media view adds are set to adjust their bounds, so they keep their
                // aspect ratio.
                mediaView.setOnHierarchyChangeListener(
                        new OnHierarchyChangeListener() {
                            @Override
                            public void onChildViewAdded(View parent, View child) {
                                if (child instanceof ImageView) {
                                    ((ImageView) child).setAdjustViewBounds(true);
                                }
                            }

                            @Override
                            public void onChildViewRemoved(View parent, View child) {
                            }
                        }
                );

                adView.setNativeAd(nativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
