/*
 * Shows the player's achievements in two layers: a canvas header and a scrolling Android ListView.
 * The header holds a title, a trophy and a "solved / total" counter. The list sits between two
 * separator lines, and each row shows an achievement with a masked icon. show() reloads the
 * achievements, counts the unlocked ones, builds and positions the list, and queues an effect that
 * counts the solved number up from zero. render() draws the canvas part only when needsRedraw is
 * set or an effect is queued. hide() stores the list's scroll position so the next setupList()
 * restores it, and tapping a row opens that achievement's popup.
 */
package com.torderen.tangram.screen.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderen.FragmentHolderScreen;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.screen.levelcleared.AchievementPopup;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.EffectQueue;
import com.torderen.util.EventScheduler;
import com.torderen.util.Point;
import com.torderen.util.UiUtils;
import com.torderen.tangram.R;

import java.util.ArrayList;

public class AchievementsScreen2 extends Screen {

    private final GameHost host;
    private final ProgressManager state;
    private final TangramResources resources;
    /**
     * Number of unlocked achievements, recounted by show(); the count-up effect captures it as its
     * target.
     */
    private int solvedCount;
    /**
     * Set by show() and by the count-up effect's callback, cleared by render() after it draws a
     * frame; volatile because it is shared with the render side.
     */
    private volatile boolean needsRedraw;
    /**
     * True while the count-up effect runs; render() then skips the static solved number so only
     * the effect's animated number appears.
     */
    private volatile boolean counting;

    /**
     * Scale for the ad-free layout, used only to place the trophy vertically.
     */
    private final float adFactor;

    private final EffectQueue animations;
    private final EventScheduler events;
    private Paint strokePaint;
    private Paint shadowPaint;
    private final Paint centerTextPaint, leftTextPaint, rightTextPaint;
    private float counterBaseline;
    /**
     * Wraps the first bitmap passed to render() and is reused for all later frames.
     */
    private Canvas canvas;
    private final Paint titlePaint;
    private final float titleOffset;
    private final Point titlePosition;

    private final float rowHeight;
    private Point trophyPosition;
    private Point counterPosition;
    private float counterOffset;
    private final float listTop, listLeft, listRight;
    private final float listBottom;
    /**
     * Scroll position saved by hide() and restored in setupList(); both start at 0, so the first
     * display starts at the top.
     */
    private int firstVisiblePosition;
    private int firstVisibleOffset;
    private Paint gradientPaint;
    private Paint shadowLinePaint;
    private Achievement2[] items;

    public AchievementsScreen2(GameHost host) {
        this.host = host;
        state = host.getState();
        resources = TangramResources.getInstance();
        needsRedraw = false;

        adFactor = UiUtils.getScale(UiUtils.AdState.ADS_NEVER_SHOWN);

        animations = new EffectQueue();
        events = new EventScheduler();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xB3000000);
        strokePaint.setStrokeWidth(TangramResources.getInstance().scaleX * 0.5f);
        shadowPaint = new Paint(strokePaint);
        shadowPaint.setColor(0x4D000000);

        centerTextPaint = BitmapUtils.createScaledTextPaint(20, resources.scaleX, Paint.Align.CENTER, 0xB3000000, resources.defaultFont);
        leftTextPaint = BitmapUtils.createScaledTextPaint(20, resources.scaleX, Paint.Align.LEFT, 0xB3000000, resources.defaultFont);
        rightTextPaint = BitmapUtils.createScaledTextPaint(20, resources.scaleX, Paint.Align.RIGHT, 0xB3000000, resources.defaultFont);
        // Added to counterPosition.y for all three parts of the counter text.
        counterBaseline = BitmapUtils.getTextOffset(centerTextPaint);

        titlePaint = BitmapUtils.createScaledTextPaint(18, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        titlePaint.setShader(resources.woodDarkPaint.getShader());
        titleOffset = BitmapUtils.getScaledTextOffset(titlePaint);

        // Title centered horizontally, 10.6% of the screen width from the top.
        titlePosition = new Point(UiUtils.screenWidth / 2, UiUtils.screenWidth * 0.106);

        // Used here only as a spacing unit for the trophy and the counter.
        rowHeight = (resources.scaleX * 64.0f);

        // Trophy center sits 77 ad-free units plus one row height below the top.
        trophyPosition = new Point(UiUtils.screenWidth / 2, (adFactor * 77.0f) + rowHeight);

        // The counter sits 1.15 row heights below the trophy center. counterOffset is half the
        // text size, so the solved count ends left of the centered "/" and the total starts right
        // of it.
        counterPosition = new Point(UiUtils.screenWidth / 2, trophyPosition.y + (rowHeight * 1.15f));
        counterOffset = centerTextPaint.getTextSize() * 0.5f;
        // The upper separator is 1.4 text sizes below the counter; the lower one is 18% of the
        // screen width above the bottom, and both span the middle 80% of the width.
        listTop = counterPosition.y + centerTextPaint.getTextSize() * 1.4f;
        listBottom = UiUtils.screenHeight - UiUtils.screenWidth * 0.18f;
        listLeft = UiUtils.screenWidth * 0.10f;
        listRight = UiUtils.screenWidth * 0.90f;

        // Wood fill for unlocked icon backgrounds; shadowLinePaint is the translucent fill for
        // locked ones.
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setShader(resources.woodCherryPaint.getShader());

        shadowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLinePaint.setColor(0x32000000);

        // Loaded here as well, so that items.length is available even before show() reloads it.
        items = state.getAchievements();
    }

    /** Builds a closed octagon around the center, with corners cut by cornerRadius. */
    public static Path octagonPath(float centerX, float centerY, float halfSize, float cornerRadius) {
        // Walks clockwise from the left edge; for center (0,0), halfSize 10 and cornerRadius 3 the
        // vertices are (-10,-7), (-7,-10), (7,-10), (10,-7), (10,7), (7,10), (-7,10), (-10,7).
        Path path = new Path();
        path.moveTo(centerX - halfSize, centerY - halfSize + cornerRadius);
        path.lineTo(centerX - halfSize + cornerRadius, centerY - halfSize);
        path.lineTo(centerX + halfSize - cornerRadius, centerY - halfSize);
        path.lineTo(centerX + halfSize, centerY - halfSize + cornerRadius);
        path.lineTo(centerX + halfSize, centerY + halfSize - cornerRadius);
        path.lineTo(centerX + halfSize - cornerRadius, centerY + halfSize);
        path.lineTo(centerX - halfSize + cornerRadius, centerY + halfSize);
        path.lineTo(centerX - halfSize, centerY + halfSize - cornerRadius);
        path.close();
        return path;
    }

    /**
     * Inflates the list layout and builds the two icon masks shared by every row. It then places
     * the list, restores the saved scroll position and wires row clicks; items must already be
     * loaded.
     */
    private void setupList() {
        UiUtils.fadeInView(host.getActivity(), R.layout.achievements);

        float bgSize = resources.achievementIconSmallSize * resources.scaleX;
        // Each mask is the scaled small-icon size plus 2 units in width and 12 units in height,
        // matching the icon padding that getView sets (2 right, 6 top and bottom).
        int w = (int) (resources.scaleX * 2.0f + bgSize);
        int h = (int) (resources.scaleX * 12.0f + bgSize);
        Bitmap backMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap lockMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas backMaskCanvas = new Canvas(backMask);
        Canvas lockMaskCanvas = new Canvas(lockMask);
        float halfSize = bgSize / 2.0f;
        // The octagon is centered at halfSize across and 6 units plus halfSize down, inside that
        // padding. It is one pixel smaller than half the icon size, with corners cut at 12% of the
        // icon size.
        Path octagonPath = octagonPath(halfSize, resources.scaleX * 12.0f / 2.0f + halfSize, halfSize - 1.0f, bgSize * 0.12f);

        // The unlocked mask gets the wood fill and the locked mask the translucent shadow fill.
        backMaskCanvas.drawPath(octagonPath, gradientPaint);
        lockMaskCanvas.drawPath(octagonPath, shadowLinePaint);

        final ListView listView = (ListView) host.getActivity().findViewById(R.id.list_of_achievements);

        final AchievementAdapter adapter = new AchievementAdapter(host.getActivity(), items, backMask, lockMask);

        int sideMargin = (int) listLeft;
        // place the list between the two separator lines drawn in render()
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin is the distance from listBottom to the screen bottom. Each vertical
        // margin adds one scaled unit so the list stays clear of the separator strokes.
        params.setMargins(sideMargin, (int) (listTop + 1.0f * resources.scaleX), sideMargin, (int) (UiUtils.screenHeight - listBottom + 1.0f * resources.scaleX));
        listView.setLayoutParams(params);

        listView.setAdapter(adapter);
        // Restores the scroll position saved by the last hide(); on the first show both values are
        // 0.
        listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                Achievement2 item = adapter.getItem(position);
                AchievementPopup popup = new AchievementPopup(host, item, null);
                ((FragmentHolderScreen) host.getScreenCreator().createScreen(ScreenName.FREGMENT_HOLDER))
                        .setScreenFragment(popup);
                host.setScreen(ScreenName.FREGMENT_HOLDER);
            }
        });
    }

    private void refresh() {
    }

    /**
     * Produces one row per achievement and builds each row's icon by compositing a mask with the
     * achievement's icon.
     */
    public static class AchievementAdapter extends ArrayAdapter<Achievement2> {
        private Bitmap backMask;
        private Bitmap lockMask;
        /**
         * DST_OUT erases destination pixels wherever the drawn source is opaque, so drawing an
         * icon with this paint punches its shape out of the mask.
         */
        private final Paint clearPaint;

        public AchievementAdapter(Context context, Achievement2[] values, Bitmap backMask, Bitmap lockMask) {
            super(context, R.layout.achievements_list_item, values);
            this.backMask = backMask;
            this.lockMask = lockMask;
            this.clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean newlyInflated = false;
            // A recycled row is reused as is; newlyInflated records whether this row's text sizes
            // still need scaling.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.achievements_list_item, null);
                newlyInflated = true;
            }

            LinearLayout row = (LinearLayout) convertView;
            Achievement2 object = getItem(position);
            TangramResources resources = TangramResources.getInstance();
            TextView title = (TextView) row.findViewById(R.id.textViewTitle);
            TextView desc = (TextView) row.findViewById(R.id.textViewDesc);
            TextView additionlDesc = (TextView) row.findViewById(R.id.textViewAdditionlDesc);
            // scale the text of freshly inflated rows only
            if (newlyInflated) {
                // A recycled row was already scaled, so scaling it again would compound the
                // factor. With scaleX 2.0 and scaleY 1.6, textScale is 1.8 and a 10px title
                // becomes 18px once.
                float textScale = (resources.scaleX + resources.scaleY) / 2.0f;
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * textScale);
                desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, desc.getTextSize() * textScale);
                additionlDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, additionlDesc.getTextSize() * textScale);
            }
            title.setTypeface(TangramResources.getInstance().defaultFont);
            desc.setTypeface(TangramResources.getInstance().defaultFont);
            additionlDesc.setTypeface(TangramResources.getInstance().defaultFont);
            title.setText(object.getTitle());
            desc.setText(object.getDescription());
            // The optional message line is cleared and set to GONE when absent, so a recycled row
            // does not keep a previous message or its space.
            if (object.getMessage() != null) {
                additionlDesc.setText(object.getMessage());
                additionlDesc.setVisibility(View.VISIBLE);
            } else {
                additionlDesc.setText("");
                additionlDesc.setVisibility(View.GONE);
            }

            ImageView icon = (ImageView) row.findViewById(R.id.achievement_icon);
            float paddingY = (resources.scaleX * 12.0f) / 2.0f;
            // The same padding that sized the masks in setupList().
            icon.setPadding(0, (int) paddingY, (int) (resources.scaleX * 2.0f), (int) paddingY);
            icon.setMaxHeight(backMask.getHeight());
            icon.setMinimumHeight(backMask.getHeight());
            icon.setMaxWidth(backMask.getWidth());
            icon.setMinimumWidth(backMask.getWidth());

            Bitmap iconSrc = object.getIcon();
            // A new bitmap is created on every getView call, sized like the achievement's icon.
            Bitmap canvasBuffer = Bitmap.createBitmap(iconSrc.getWidth(), iconSrc.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBuffer);

            // Unlocked achievements get the wood mask, locked ones the shadow mask.
            CanvasDraw.drawBitmapCentered(canvas, object.isUnlocked() ? backMask : lockMask, canvas.getWidth() / 2, canvas.getHeight() / 2);

            // cut the icon shape out of the background
            CanvasDraw.drawBitmapCenteredWithPaint(canvas, iconSrc, canvas.getWidth() / 2, canvas.getHeight() / 2, clearPaint);
            icon.setImageBitmap(canvasBuffer);

            return convertView;
        }
    }

    @Override
    public void hide(boolean animate) {
        // Records the first visible row and its top edge relative to the padding, or 0 when the
        // list has no children. Any exception leaves the previously saved values in place, and the
        // view is removed either way.
        try {
            ListView listView = (ListView) host.getActivity().findViewById(R.id.list_of_achievements);
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View firstVisibleItem = listView.getChildAt(0);
            firstVisibleOffset = (firstVisibleItem == null) ? 0 : firstVisibleItem.getTop() - listView.getPaddingTop();
        } catch (Exception iex) {
            // ignored
        }

        UiUtils.removeViewById(host.getActivity(), R.id.achievements_root);
    }

    @Override
    public void show() {
        // Clearing effects and events stops any count-up left from a previous visit before a new
        // one is queued.
        needsRedraw = true;
        animations.clear();
        events.clear();
        items = state.getAchievements();
        solvedCount = 0;
        // For example, 12 achievements with 5 unlocked give solvedCount 5; the counter then
        // animates 0 to 5 and settles on "5 / 12".
        for (int i = 0; i < items.length; i++) {
            if (items[i].isUnlocked()) {
                solvedCount++;
            }
        }

        setupList();
        needsRedraw = true;

        startCounter();
        refresh();
    }

    @Override
    public void update(double frameTime) {
        // Canvas touches are drained and dropped each frame; row taps reach the list through its
        // own click listener.
        ArrayList<GRendererView.InputEvents.TouchEvent> touches = host.getInputEvents().drainTouches();
        host.getInputEvents().clear();
        touches.size();
    }

    @Override
    public boolean render(double elapsed, Bitmap screen) {
        // Created lazily from the first screen bitmap passed in.
        if (canvas == null) {
            canvas = new Canvas(screen);
        }
        events.advance(elapsed);
        // While an effect is queued, every frame is redrawn. Otherwise a frame is drawn only when
        // something has set needsRedraw.
        if (animations.size() > 0) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            canvas.drawBitmap(resources.scrollBackground, 0, 0, null);

            canvas.drawText("- " + host.getActivity().getString(R.string.g_achievements) + " -", titlePosition.x, titlePosition.y + titleOffset, titlePaint);
            CanvasDraw.drawBitmapCentered(canvas, resources.trophyLarge, trophyPosition.x, trophyPosition.y);
            // While counting is true, the count-up effect draws the solved number instead.
            if (!counting) {
                canvas.drawText("" + solvedCount, counterPosition.x - counterOffset, counterPosition.y + counterBaseline, rightTextPaint);
            }
            canvas.drawText("/", counterPosition.x, counterPosition.y + counterBaseline, centerTextPaint);
            canvas.drawText("" + items.length, counterPosition.x + counterOffset, counterPosition.y + counterBaseline, leftTextPaint);
            // Effects are drawn after the static text and before the separator lines.
            animations.drawEffects((float) elapsed, canvas);
            // The separators sit at listTop and listBottom, which the list's margins keep clear.
            canvas.drawLine(listLeft, listTop, listRight, listTop, strokePaint);
            canvas.drawLine(listLeft, listBottom, listRight, listBottom, strokePaint);
            needsRedraw = false;
            // Returns true only on frames that actually drew.
            return true;

        }
        return false;
    }

    private void startCounter() {
        // counting is set before the effect is queued, so no frame shows the final number before
        // the count-up starts.
        counting = true;
        // The target is captured so that a later recount of solvedCount does not change a running
        // count-up.
        final int numFinal = solvedCount;
        // counts the solved number up from zero over 1.5 seconds
        animations.add(new EffectQueue.QueueEffect() {
            Interpolator interpolator = new DecelerateInterpolator(1.0f);
            private float remaining = 1.5f;
            private float progress;

            @Override
            public boolean isFinished() {
                return progress >= 1.0f;
            }

            @Override
            public GameHost.Task2 getCallback() {
                return new GameHost.Task2() {

                    @Override
                    public void run() {
                        // Clears counting and requests a redraw so render() draws the static
                        // solved number again.
                        counting = false;
                        needsRedraw = true;
                    }
                };
            }

            @Override
            public void draw(float elapsed, Canvas canvas) {
                // Progress is the share of the 1.5 seconds used up. After 0.75 s progress is 0.5,
                // which DecelerateInterpolator(1) eases to 1-(1-0.5)^2 = 0.75; with a target of 8
                // that shows round(6.0) = 6. Overshooting the duration clamps progress to 1.
                remaining -= elapsed;

                progress = 1.0f - (remaining / 1.5f);
                if (isFinished()) {
                    progress = 1.0f;
                }
                float eased = interpolator.getInterpolation(progress);
                canvas.drawText("" + Math.round(eased * numFinal), counterPosition.x - counterOffset, counterPosition.y + counterBaseline, rightTextPaint);
            }
        });
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.ACHIEVEMENTS;
    }
}
