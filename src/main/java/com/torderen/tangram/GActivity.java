/*
 * Game activity that meters foreground usage time to pace interstitial ads, builds a round framed
 * player avatar, and keeps achievements, leaderboard and saved progress in step with Play Games.
 * onResume sets lastTick, and updateTimeSpent adds the time since lastTick to timeSpent; onPause
 * folds in the running interval. getInterstitialTimeRatio divides timeSpent by requiredTime, and
 * showInterstitialIfDue resets both counters after an ad is shown. When the main menu is the
 * current screen, several callbacks invalidate it so it redraws with new avatar, rank or progress
 * data.
 */
package com.torderen.tangram;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.torderen.AbGActivity;
import com.torderen.GameHost.Task2;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.UiUtils;
import com.torderen.tangram.board.AppState;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.screen.v2.MainMenuScreen2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GActivity extends AbGActivity {

    /**
     * Milliseconds of foreground usage since the last reset. lastTick is the wall-clock time at
     * which it was last brought up to date.
     */
    private volatile long timeSpent = 0;
    private volatile long lastTick = 0;
    /**
     * -1 marks "not yet loaded"; getInterstitialTimeRatio then fills it in lazily.
     */
    private volatile long requiredTime = -1;

    private int ratingAttempts = 0;
    private long ratePromptTime = 0;

    public static void setDefaultRemoteConfig(AppState appState) {
        // Math.random() lies in [0,1), so each flag is set true independently about half the time.
        appState.setBoolean("prefRemoteConfigUseBanner2DefValue", Math.random() > 0.5);
        appState.setBoolean("prefRemoteConfigUseInterstitial2DefValue", Math.random() > 0.5);
    }

    private synchronized void updateTimeSpent() {
        // Keeps the total from starting below zero before the elapsed interval is added.
        if (timeSpent < 0) timeSpent = 0;
        timeSpent += System.currentTimeMillis() - lastTick;
        lastTick = System.currentTimeMillis();
    }

    @Override
    public double getInterstitialTimeRatio() {
        // First use takes 70% of the interstitial delay; a delay of 120000 gives 84000. After an
        // ad is shown, showInterstitialIfDue sets the full delay instead. While fewer than two
        // rating attempts are counted, the divisor is 1.25 times larger (84000 becomes 105000), so
        // 52500 ms of use gives a ratio of 0.5.
        if (requiredTime == -1) requiredTime = (long) (getState().getInterstitialDelay() * 0.7f);
        updateTimeSpent();
        // the first attempts need 25% more time
        final long minRatingAttempts = 2;
        return (double) timeSpent / (ratingAttempts < minRatingAttempts ? (long) (requiredTime * 1.25f) : requiredTime);
    }

    public void subtractSeconds(int secs) {
        // Subtracting 30 seconds from 20000 ms gives -10000, which the next line clamps to 0.
        timeSpent -= secs * 1000;
        if (timeSpent < 0) timeSpent = 0;
    }

    public Integer getLeaderboardRank(String leaderboardId) {
        // Returns null when the player is not signed in or no leaderboard cache exists.
        return isSignedIn() && getLeaderboardCache() != null ? getLeaderboardCache().getCachedRank(leaderboardId, true, true) : null;
    }

    private Bitmap avatarBitmap;
    
    public String getPlayerDisplayName() {
        return isSignedIn() ? getCurrentPlayer().getDisplayName() : null;
    }

    /**
     * Runs in an AsyncTask started by getPlayerAvatar's load listener. Each early return clears
     * avatarLoading so that a later getPlayerAvatar call can try again.
     */
    private void buildAvatarBitmap(Bitmap source) {
        if (source == null) {
            avatarLoading = false;
            return;
        }

        if (!TangramResources.isInitialized()) {
            avatarLoading = false;
            return;
        }
        
        Bitmap frame = TangramResources.getInstance().playerIconFrame;
        // The photo is scaled to 68% of the frame width so that the frame overlay surrounds it. A
        // 200 px frame gives a 136 px image.
        Bitmap image = CanvasDraw.scaleToFit(source, (int) (frame.getWidth() * 0.68));
	        
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// The shader is shifted so that the image is centred in the frame. With a 200 px frame and
		// a 136 px image, the offset is 100 - 68 = 32 on each axis.
		matrix.setTranslate(frame.getWidth() / 2 - image.getWidth() / 2, frame.getHeight() / 2 - image.getHeight() / 2);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
	
		int imgWidth = frame.getWidth();
		int imgHeight = frame.getHeight();
	
	    Bitmap bitmap = Bitmap.createBitmap (imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
	
	    Canvas canvas = new Canvas(bitmap);
	    // The circle's radius is half the image width, so only a round cut of the photo is painted
	    // and the corners stay transparent.
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, image.getWidth() / 2, paint);
	    
        CanvasDraw.drawBitmapCentered(canvas, frame, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

        avatarBitmap = bitmap;
        avatarLoading = false;
        // Redraws the main menu so that the new avatar appears there.
        if (getCurrentScreen().getScreenName() == ScreenFactory.ScreenName.MAIN_MENU) ((MainMenuScreen2) getCurrentScreen()).invalidate();
    }

    private volatile boolean avatarLoading = false;

    /**
     * The first call returns null and posts a load to the UI thread. The loaded drawable becomes a
     * Bitmap and is passed to buildAvatarBitmap on a background task. Once avatarBitmap is built,
     * it is returned only while the player is signed in.
     */
    public Bitmap getPlayerAvatar() {
    	if (avatarBitmap == null) {
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isSignedIn()) return;
                    Uri imgUri = getCurrentPlayer().getHiResImageUri();
                    ImageManager imageManager = ImageManager.create(GActivity.this);
                    // Stops a second image load from starting while an earlier one is still
                    // pending.
                    if (!avatarLoading) {
                        try {
                            imageManager.loadImage(new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, final Drawable drawable, boolean b) {
                                    final Bitmap loadedBitmap = CanvasDraw.drawableToBitmap(drawable);

                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            buildAvatarBitmap(loadedBitmap);
                                            return null;
                                        }
                                    }.execute();
                                }
                            }, imgUri);
                        } catch (RuntimeException exc) {
                            // Clears the flag before rethrowing, so a failed start does not block
                            // later attempts.
                            avatarLoading = false;
                            throw exc;
                        }
                        // Set only after loadImage returns without throwing.
                        avatarLoading = true;
                    }
                }
            });
        } else if (isSignedIn()) {
            return avatarBitmap;
        }
        return null;
    }

    public void clearAvatar() {
        avatarBitmap = null;
        avatarLoading = false;
    }

    /**
     * Opens the leaderboard only when the player is signed in and the avatar has been built.
     */
    public void showStarsLeaderboard() { if (isSignedIn() && avatarBitmap != null) showLeaderboard("YOUR_LEADERBOARD_ID", 1, 0, true); }

    public void incrementRatingAttempts() { ratingAttempts++; }

    public void setRatePromptTime(long utcTime) {ratePromptTime = utcTime; }

    @Override
    public boolean showInterstitialIfDue(Task2 onShow) {
        // An interstitial is shown only after enough usage time has built up, and the counters reset
        // only if it was shown.
        if (getInterstitialTimeRatio() < 1.0) return false;
        // The counters reset only when an ad was really shown. With a delay of 120000, the next ad
        // needs 150000 ms while rating attempts are under two, and 120000 ms after that.
        boolean canShow = showInterstitial(onShow);
        if (canShow) {
            timeSpent = 0;
            ratingAttempts = 0;
            requiredTime = getState().getInterstitialDelay();
        }
        return canShow;
    }

    @Override
    public float getDisplayScale(boolean scaleToMaxWidth, Resources resources, float screenWidth) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Gives pixels per dp; a density of 2.0 returns 2.
        float scaleFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);

        if (!scaleToMaxWidth) return scaleFactor;

        float dpWidth = screenWidth / scaleFactor;

        float maxPaddingPercentY = 1.2f;

        float minDpW = 320;

        float paddingRangeDpW = 480;

        // wider screens than 320dp get a proportionally larger scale
        float scale = 1.0f;
        if (dpWidth > minDpW) {
            // A 1440 px screen at density 2 is 720 dp. The scale is 1 + (400 / 480) × 1.2 = 2.0,
            // and the method returns 4.0. At 320 dp or less, the scale stays 1.
            scale = 1.0f + (dpWidth - minDpW) / paddingRangeDpW * maxPaddingPercentY;
        }

        return scaleFactor * scale;
    }

    @Override
    protected Map<String, Object> buildRemoteConfigDefaults() {
        // Mixes string and typed values. The banner2 and interstitial2 defaults come from the
        // preference keys that setDefaultRemoteConfig writes, and are false when those keys are
        // absent.
        Map<String, Object> defaultParams = new HashMap<String, Object>();
        defaultParams.put("is_server_param", "false");
        defaultParams.put("tmp_test_param", "100");



        defaultParams.put("prevent_from_rating_app", "false");


        defaultParams.put("dont_show_banners", "false");
        defaultParams.put("dont_show_interstitials", "false");


        defaultParams.put("interstitials_polite_delay_sec", "120");
        defaultParams.put("interstitials_aggressive_delay_sec", "60");
        defaultParams.put("interstitials_speed_increase_factor", "0.6");

        defaultParams.put("use_fb_ads", "true");
        defaultParams.put("fb_to_admob_ratio", 0.5);


        defaultParams.put("show_flow_promo", false);



        boolean defUseAdmobBanner2  = getState().getPreferences().getBoolean("prefRemoteConfigUseBanner2DefValue",        false);
        boolean defUseAdmobInter2   = getState().getPreferences().getBoolean("prefRemoteConfigUseInterstitial2DefValue",   false);



        defaultParams.put("use_admob_banner2",       defUseAdmobBanner2);
        defaultParams.put("use_admob_interstitial2", defUseAdmobInter2);

        return defaultParams;
    }

    @Override
    public boolean isUsageShorterThan(int secs) {
        // Brings the total up to date first, so the current running interval counts.
        updateTimeSpent();
        return timeSpent < secs * 1000;
    }

    @Override
    public void onAchievementsLoaded(AchievementBuffer achievements) {

        // Unlocked on the server but locked here: marked unlocked locally and counted. Revealed on
        // the server but unlocked here: sent to the server. Ids missing from achievementsById are
        // skipped.
        int newCount = 0;
        for (int i = 0; i < achievements.getCount(); i++) {
            Achievement achievement = achievements.get(i);
            if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                Achievement2 achievement2 = Achievement2.achievementsById.get(achievement.getAchievementId());
                if (achievement2 != null) if (!achievement2.isUnlocked()) {
                    achievement2.setUnlocked(true);newCount++;
                }
            } else if (achievement.getState() == Achievement.STATE_REVEALED) {
                Achievement2 achievement2 = Achievement2.achievementsById.get(achievement.getAchievementId());
                if (achievement2 != null) if (achievement2.isUnlocked()) {
                    unlockAchievement(achievement.getAchievementId());
                }
            }
        }
        // The toast and redraw happen only when at least one achievement became unlocked locally.
        if (newCount > 0) {
            UiUtils.showToast(GActivity.this, getString(R.string.g_updated_achievements));
            if (getCurrentScreen().getScreenName() == ScreenFactory.ScreenName.MAIN_MENU) ((MainMenuScreen2) getCurrentScreen()).invalidate();
        }
    }

    private String[] leaderboardIds;

    @Override
    protected String[] getLeaderboardIds() {
        // Built on first call and the same array is reused afterwards.
        if (leaderboardIds == null) leaderboardIds = new String[] {
                "YOUR_LEADERBOARD_ID",
        };

        return leaderboardIds;
    }

    @Override
    protected void onLeaderboardsRefreshed() {
        if (getCurrentScreen().getScreenName() == ScreenFactory.ScreenName.MAIN_MENU) ((MainMenuScreen2) getCurrentScreen()).invalidate();
    }

    @Override
    protected void onSignedIn() {
        int currentStars = getState().getPreferences().getInt("prefTotalStars", 0);
        // A star total of zero is not submitted.
        if (currentStars > 0) submitLeaderboardScore("YOUR_LEADERBOARD_ID", currentStars, false);

        if (getState().getPreferences().getBoolean("prefWasNeverSignedIntoGoogleApiBefore", true)) {
            // The flag is cleared before the event is logged, so only the first successful sign-in
            // is reported.
            getState().getPreferences().setBoolean("prefWasNeverSignedIntoGoogleApiBefore", false);
            AnalyticsManager.logEventWithCategory("Init signin success, stars == " + currentStars, "GoogleAPI");
        }
        if (getCurrentScreen().getScreenName() == ScreenFactory.ScreenName.MAIN_MENU) ((MainMenuScreen2) getCurrentScreen()).invalidate();
    }

    @Override
    public synchronized void resetTimeSpent() {
        // Updating first moves lastTick to now, so the discarded interval is not counted again
        // later.
        updateTimeSpent(); timeSpent = 0;
    }

    @Override
    public void onPause() {
        // Folds in the current interval before pausing; onResume resets lastTick, so paused time
        // is never counted.
        updateTimeSpent();
        super.onPause();
    }

    @Override
    public void onResume() {

        lastTick = System.currentTimeMillis();

        // A resume within 6 seconds of the rate prompt is a fake attempt to rate; it turns on
        // aggressive ads.
        boolean ratePromptJustShown = ratePromptTime != 0 && System.currentTimeMillis() < ratePromptTime + (5000 + 1000);

        if (ratePromptJustShown) { getState().setAggressiveAds(true); AnalyticsManager.logEvent("Fake attempt to rate the game, v" + getAppVersion()); }
        super.onResume();
    }

    @Override
    public void onSavedGameLoaded(String data) {
        try {
            final JSONObject json = new JSONObject(data);
            // A save made by this same install is ignored. A missing key throws JSONException,
            // which is logged below.
            if (json.getString("appInstallUniqueId").equals(getState().getInstallId())) return;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        AbGActivity.getInstance().getState().restoreFromJson(json);
                    }
                    catch (Exception e) {
                        // Restore errors are printed and swallowed, so onPostExecute still runs.
                        e.printStackTrace();
                    }
                    return null;
                }

                // The menu is redrawn once the loaded progress is in place.
                @Override
                protected void onPostExecute(Void result) {
                    if (getCurrentScreen().getScreenName() == ScreenFactory.ScreenName.MAIN_MENU) ((MainMenuScreen2) getCurrentScreen()).invalidate();
                }
            }.execute();
        }
        catch (JSONException e) {
            AnalyticsManager.logError(this, e, false);
        }
    }

    @Override
    public String buildSavedGameData() {
        return getState().toJson().toString();
    }

    @Override
    public boolean isSnapshotNewer(String localData, String cloudData) {
        try {
            JSONObject localJson = new JSONObject(localData), cloudJson = new JSONObject(cloudData);
            // If either string fails to parse, the method falls through and returns true.
            return getState().isBetterProgress(localJson, cloudJson);
        }
        catch (JSONException e) {
            AnalyticsManager.logError(this, e, false);
        }
        return true;
    }


    @Override
    public void shareScreenshot(int screenMarginTop, int screenMarginBottom, String label) {
        // Clamps the top margin to at least 0 and the bottom margin to at most the screen height.
        // A bottom margin above the top margin after clamping throws.
        if (screenMarginTop < 0) screenMarginTop = 0;
        if (screenMarginBottom > UiUtils.screenHeight) screenMarginBottom = UiUtils.screenHeight;
        if (screenMarginBottom < screenMarginTop) throw new IllegalStateException();

        Bitmap gamescr = getScreenBitmap();

        // The branding strip is 12% of the width; 1080 px gives 129 px. The output height is the
        // cropped band plus this strip.
        int bannerHeight = (int) (gamescr.getWidth() * 0.12f);

        Bitmap finalBitmap = Bitmap.createBitmap(gamescr.getWidth(), screenMarginBottom - screenMarginTop + bannerHeight, gamescr.getConfig());

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xb3000000);
        borderPaint.setStrokeWidth(TangramResources.getInstance().scaleX * 0.5f);

        Paint createdByPaint = new Paint(borderPaint);
        createdByPaint.setColor(0x4d000000);


        Paint bottomPanelPaint = new Paint();
        bottomPanelPaint.setColor(0xfff8f8f8);

        float fullColH = finalBitmap.getHeight() - bannerHeight;

        TangramResources res = TangramResources.getInstance();
        Paint bottomTextPaint1 = BitmapUtils.createScaledTextPaint(14, res.scaleX, Paint.Align.CENTER, 0xb3000000, res.titleFont);
        float TEXT_OFFSET_Y     = bottomTextPaint1.descent();
        Paint bottomTextPaint2 = BitmapUtils.createScaledTextPaint(12, res.scaleX, Paint.Align.LEFT,   0xb3000000, res.titleFont);

        Canvas canvas = new Canvas(finalBitmap);
        // Drawing the screenshot shifted up by the top margin puts the crop's first row at y = 0.
        // Anything below the crop is then covered by the bottom panel.
        canvas.drawBitmap(gamescr, 0, -screenMarginTop, null);

        canvas.drawRect(0, fullColH, finalBitmap.getWidth(), finalBitmap.getHeight(), bottomPanelPaint);
        canvas.drawLine(finalBitmap.getWidth() * 0.02f, fullColH, finalBitmap.getWidth() * 0.98f, fullColH, createdByPaint);

        Bitmap bottomLogo = res.launcherIcon;
        CanvasDraw.drawBitmapCenteredWithPaint(canvas, bottomLogo, finalBitmap.getWidth() * 0.5f          , fullColH + bannerHeight * 0.5f, null);
        // The logo is centred on the strip, the title is centred at a quarter of the width, and
        // the website text starts 1.25 logo widths right of centre. Adding the descent lowers each
        // baseline.
        canvas.drawText(getString(R.string.g_game_title), finalBitmap.getWidth() * 0.5f / 2f              , fullColH + bannerHeight * 0.5f + TEXT_OFFSET_Y, bottomTextPaint1);
        canvas.drawText(getString(R.string.app_website), finalBitmap.getWidth() * 0.5f + bottomLogo.getWidth() * 1.25f, fullColH + bannerHeight * 0.5f + TEXT_OFFSET_Y, bottomTextPaint2);

        if (finalBitmap.getWidth() > 1200) {
           // Keeps the aspect ratio: 1440×2000 becomes 1200×1666.
           finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 1200, (int) (finalBitmap.getHeight() * (1200 / (float) finalBitmap.getWidth())), true);
        }

        shareBitmap(finalBitmap);

        if (label != null) {
            // The analytics event is logged only when a label is given.
            AnalyticsManager.logEvent("Sharing screenshot on Facebook - " + label);
        }
    }

    @Override
    public void reloadAds() {
        // Runs the ad reload on the UI thread.
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAppServices().reloadAds();
            }
        });
    }

    @Override
    public boolean hasSavedGame() {
        // Always true, whatever state the game is in.
        return true;
    }
}
