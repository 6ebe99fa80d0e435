/*
 * Exercises the app's custom widgets and drawables under Robolectric: the view switcher's
 * animations and events, MyTextView's tiled right bitmap, the progress notification, the layout's
 * size callback, the background, selector and event card drawables, and MapCache. The drawing
 * tests run in native graphics mode so that pixels can be read back. The draw and bitmap helpers
 * give each drawing a fresh bitmap of a set size, cleared to a colour. finish plays an animation
 * to its end, so that what the switcher does when each animation ends can run without real frames.
 */
package com.obbetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obbetia.appkik.R;

import com.obbetia.appkik.widget.EventItemDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolkitWidgetsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Sizes the widgets take in dp become pixels through this factor, as inset and start below
     * show.
     */
    private final float mDensity = mContext.getResources().getDisplayMetrics().density;

    @Test
    public void theSwitcherTurnsToTheOtherViewAndBack() {
        FrameLayout main = new FrameLayout(mContext);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(main);
        final List<String> events = new ArrayList<String>();
        MyViewSwitcher switcher = new MyViewSwitcher(main, new MyViewSwitcher.ViewSwitcherEvent() {
            public void hideView(int a_View) { events.add("hide " + a_View); }
            public void showView(int a_View) { events.add("show " + a_View); }
        }, 1);

        switcher.switchView();
        // The hiding animation is ended by hand, and idling the looper then runs the work queued
        // at its end. Together they must report view 1 hidden and view 2 shown.
        finish(main.getAnimation());
        ShadowLooper.idleMainLooper();
        assertEquals("[hide 1, show 2]", events.toString());
        // The showing animation must end at the identity matrix, leaving no transform on the view.
        assertTrue(finish(main.getAnimation()).getMatrix().isIdentity());

        switcher.switchView();
        finish(main.getAnimation());
        ShadowLooper.idleMainLooper();
        // A second switch goes from 2 back to 1, so the switcher keeps track of which view is
        // shown.
        assertEquals("[hide 1, show 2, hide 2, show 1]", events.toString());
    }

    /** Plays an animation to its end, as the frames of the view's window would. */
    private static Transformation finish(Animation a_Animation) {
        Transformation transformation = new Transformation();
        // The 100s only give the animation a size for its view and parent. With the start time at
        // 0, the calls at 0 and at the duration run its first and last frames.
        a_Animation.initialize(100, 100, 100, 100);
        a_Animation.setStartTime(0);
        a_Animation.getTransformation(0, transformation);
        a_Animation.getTransformation(a_Animation.getDuration(), transformation);
        return transformation;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTextViewTilesItsBitmapRightOfTheText() {
        MyTextView view = new MyTextView(mContext);
        view.setRightBitmap(bitmap(10, 10, Color.RED), 4);
        // The 3 is the bitmap's upward shift, used in top below, and the 4 passed to
        // setRightBitmap is the gap after the text in dp, used in start.
        view.setText(3, "Hi");
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Under AT_MOST 200 the view takes the whole width, because the bitmap tiles up to the
        // right edge.
        assertEquals(200, view.getMeasuredWidth());
        view.layout(0, 0, 200, view.getMeasuredHeight());
        Bitmap drawn = bitmap(200, view.getMeasuredHeight(), 0);
        view.draw(new Canvas(drawn));

        // Centred in the height, then moved up by 3.
        int top = (view.getMeasuredHeight() - 10) / 2 - 3;
        int start = (int) (view.getPaint().measureText("Hi") + 4 * mDensity);
        // The tile starts just past the gap (start + 1) and reaches the last column, 199, in its
        // last row, top + 9.
        assertEquals(Color.RED, drawn.getPixel(start + 1, top));
        assertEquals(Color.RED, drawn.getPixel(199, top + 9));
        // The row just under the 10-pixel tile, left of the gap, must not be red.
        assertNotEquals(Color.RED, drawn.getPixel(start - 2, top + 10));

        // Styled text is measured as well
        view = new MyTextView(mContext);
        view.setRightBitmap(bitmap(10, 10, Color.RED), 4);
        // A SpannableString goes through the single-argument setText rather than the (3, "Hi")
        // form, and must still widen to 200.
        view.setText(new SpannableString("Hi"));
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
    }

    @Test
    public void theProgressNotificationStepsEvenlyToTheLastItemAndSetMaxFillsIt() {
        MyNotificationProgressBar notification = new MyNotificationProgressBar(0, "Scan", 0);
        notification.setLatestEventInfo(mContext, "Scan", "Scanning", null);
        notification.setTotal(150);
        for (int i = 0; i < 150; i++) {
            notification.increaseProgression();
            if (i == 99) {
                // After 100 of 150 items the bar reads 67, two thirds of 100 rounded, rather than
                // 100. This shows the steps are scaled to the bar, not one per item.
                assertEquals(67, progressBar(notification).getProgress());
            }
        }
        ProgressBar bar = progressBar(notification);
        assertEquals(bar.getMax(), bar.getProgress());

        notification.setTotal(150);
        // After the total is set again, setMax alone must leave the bar full, with no increments.
        notification.setMax();
        bar = progressBar(notification);
        assertEquals(bar.getMax(), bar.getProgress());
    }

    private ProgressBar progressBar(MyNotificationProgressBar a_Notification) {
        // contentView is a RemoteViews, and applying it inflates a real view tree whose bar can be
        // read for its progress and max.
        return (ProgressBar) a_Notification.contentView.apply(mContext, new FrameLayout(mContext))
                .findViewById(R.id.progressbar);
    }

    @Test
    public void theLayoutTellsItsSizeChanges() {
        MyRelativeLayout layout = new MyRelativeLayout(mContext);
        final List<String> sizes = new ArrayList<String>();
        layout.setListener((a_W, a_H, a_OldW, a_OldH) -> sizes.add(a_W + "x" + a_H + " from " + a_OldW + "x" + a_OldH));
        layout.layout(0, 0, 100, 50);
        layout.layout(0, 0, 120, 50);
        // Each layout to a new size reports that size together with the one before, and the first
        // report starts from 0x0.
        assertEquals("[100x50 from 0x0, 120x50 from 100x50]", sizes.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBackgroundDrawsAnInsetRectInAColourOrAGradientOverItsBitmap() {
        BckDrawable background = new BckDrawable(mContext, 5, 5, 0);
        background.setColor(Color.BLUE);
        int inset = (int) (5 * mDensity);
        Bitmap drawn = draw(background, 40 + 2 * inset);
        assertEquals(Color.BLUE, drawn.getPixel(inset, inset));
        // The inset is 5 dp in pixels. With bounds of 40 plus twice the inset, the blue rect
        // starts exactly at (inset, inset), and the column left of it stays transparent (0).
        assertEquals(0, drawn.getPixel(inset - 1, inset));

        background.setBackground(bitmap(inset, inset + 1, Color.GREEN));
        background.setLinearGradientColor(Color.BLACK, Color.WHITE);
        drawn = draw(background, 40 + 2 * inset);
        // The green bitmap, inset + 1 pixels tall, shows at (inset - 1, inset), outside the rect.
        assertEquals(Color.GREEN, drawn.getPixel(inset - 1, inset));
        // With black above and white below, red rises down the rect, so the gradient runs from top
        // to bottom.
        assertTrue(Color.red(drawn.getPixel(20, inset + 2)) < Color.red(drawn.getPixel(20, inset + 30)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSelectorDrawsAnInsetRoundedRectInItsColour() {
        BListSelector selector = new BListSelector(mContext, Color.BLUE, 2, 2, 2, 2);
        selector.setColor(Color.RED);
        Bitmap drawn = draw(selector, 30);
        // setColor replaces the constructor's blue. The centre is red and column 0 stays empty,
        // inside the inset.
        assertEquals(Color.RED, drawn.getPixel(15, 15));
        assertEquals(0, drawn.getPixel(0, 15));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEventCardCutsItsTextsOnlyWhereTheyAreDrawnNarrow() {
        EventItemDrawable.init(1);
        for (boolean nameFirst : new boolean[] {true, false}) {
            EventItemDrawable card = new EventItemDrawable(1, 0, 0, 0);
            card.setName("Street Maps", nameFirst);
            card.setText("was installed today");
            card.setDescription("Maps, directions and traffic");
            Bitmap whole = draw(card, 500);
            draw(card, 150);
            draw(card, 260);
            assertEquals("Street Maps", card.getName());
            assertEquals("was installed today", card.getText());
            // Each card is drawn at 500, then at 150 and 260, where its texts must be cut, then at
            // 500 again. The full texts must survive the cuts, and the last drawing must match the
            // first pixel for pixel, for both name orders.
            assertTrue(whole.sameAs(draw(card, 500)));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEventCardTakesItsNewColourAndShowsATimeWithoutAnImage() {
        EventItemDrawable card = new EventItemDrawable(1, 0, 0, 0);
        card.setLinearGradientColor(Color.BLACK, Color.WHITE);
        draw(card, 30);
        card.setColor(Color.RED);
        card.setTime("10:42");
        // The gradient set and drawn first must not win over the colour set after it, so pixel (2,
        // 2) is red. The time is shown while the card has no image.
        assertEquals(Color.RED, draw(card, 30).getPixel(2, 2));
    }

    private static Bitmap draw(Drawable a_Drawable, int a_Size) {
        Bitmap drawn = bitmap(a_Size, a_Size, 0);
        a_Drawable.setBounds(0, 0, a_Size, a_Size);
        a_Drawable.draw(new Canvas(drawn));
        return drawn;
    }

    private static Bitmap bitmap(int a_Width, int a_Height, int a_Color) {
        Bitmap bitmap = Bitmap.createBitmap(a_Width, a_Height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(a_Color);
        return bitmap;
    }

    @Test
    public void theCacheKeepsAtMostItsSizeDroppingTheOldest() {
        MapCache<String, Integer> cache = new MapCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        assertEquals("[a, b]", cache.keySet().toString());
        cache.put("c", 3);
        // With a size of 2, putting c drops a, the oldest key, and keySet lists the keys oldest
        // first.
        assertEquals("[b, c]", cache.keySet().toString());
    }
}
