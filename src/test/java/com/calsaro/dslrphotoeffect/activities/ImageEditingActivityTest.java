/*
 * Robolectric tests that drive ImageEditingActivity only through its buttons, seek bars and the
 * touch events of its paint view, then read the results back as pixels, panel visibility and
 * started intents. Before each test a solid blue photo and a solid red overlay go into the
 * EditorBitmaps hand-over, and after it they are cleared. Erasing is checked by forcing a draw and
 * sampling editedBitmap. Saving is checked through the static resultBitmap and the
 * ImageEdit2Activity it starts. Ad calls are counted by a shadow in place of a real ad server.
 */
package com.calsaro.dslrphotoeffect.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calsaro.dslrphotoeffect.R;
import com.calsaro.dslrphotoeffect.utilities.EditorBitmaps;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditingActivityTest {
    /**
     * Opaque solid colours make each sampled pixel plainly photo, overlay or erased.
     */
    private static final int PHOTO = Color.BLUE;
    private static final int OVERLAY = Color.RED;

    /**
     * Kept so tests can check by identity that the same photo object reaches the screen.
     */
    private Bitmap photo;

    @Before
    public void handInBitmaps() {
        photo = solid(200, 200, PHOTO);
        EditorBitmaps.originalBitmap = photo;
        EditorBitmaps.overlayBitmap = solid(200, 200, OVERLAY);
    }

    @After
    public void clearBitmaps() {
        EditorBitmaps.originalBitmap = null;
        EditorBitmaps.overlayBitmap = null;
    }

    @Test
    public void opensWithPhotoUnderPaintView() {
        ImageEditingActivity activity = open();

        ImageView initial = activity.findViewById(R.id.initial);
        assertSame(photo, ((BitmapDrawable) initial.getDrawable()).getBitmap());
        ViewGroup container = activity.findViewById(R.id.rl);
        // Being the last child puts the paint view on top of the photo.
        assertSame(activity.paintView, container.getChildAt(container.getChildCount() - 1));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.paintView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.paintView.getLayoutParams().height);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingBitmapShowsErrorAndFinishes() {
        // With only the overlay missing, the test expects the error toast and an immediate finish.
        EditorBitmaps.overlayBitmap = null;

        ImageEditingActivity activity = open();

        assertEquals("Error Occured.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dragErasesOverlayAlongItsPath() {
        ImageEditingActivity activity = open();

        drag(activity, 100);
        draw(activity);

        // Alpha 0 means the overlay is erased on the stroke line, while y 20, away from the
        // stroke, still holds opaque red.
        assertEquals(0, Color.alpha(activity.editedBitmap.getPixel(100, 100)));
        assertEquals(OVERLAY, activity.editedBitmap.getPixel(100, 20));
    }

    @Test
    public void undoBringsOverlayBackAndClosesPanels() {
        ImageEditingActivity activity = open();
        // An undo with nothing to undo comes first, to show that an empty history does not throw
        // or break the later undo.
        click(activity, R.id.action_undo);
        drag(activity, 100);
        // The brush panel is opened so the next undo can be seen to close it.
        click(activity, R.id.action_brush);

        click(activity, R.id.action_undo);
        draw(activity);

        assertEquals(OVERLAY, activity.editedBitmap.getPixel(100, 100));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sbBrush).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sbOffset).getVisibility());
    }

    @Test
    public void redoErasesTheUndoneStrokeAgain() {
        ImageEditingActivity activity = open();
        drag(activity, 100);
        click(activity, R.id.action_undo);
        click(activity, R.id.action_offset);

        click(activity, R.id.action_redo);
        draw(activity);

        assertEquals(0, Color.alpha(activity.editedBitmap.getPixel(100, 100)));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sbOffset).getVisibility());
    }

    @Test
    public void undoAfterRedoTakesTheRedoneStroke() {
        ImageEditingActivity activity = open();
        drag(activity, 100);
        click(activity, R.id.action_undo);
        click(activity, R.id.action_redo);

        click(activity, R.id.action_undo);
        // A fresh stroke after undo, redo and undo checks that the history stays usable: y 100
        // returns to red and the new y 20 stroke erases.
        drag(activity, 20);
        draw(activity);

        assertEquals(OVERLAY, activity.editedBitmap.getPixel(100, 100));
        assertEquals(0, Color.alpha(activity.editedBitmap.getPixel(100, 20)));
    }

    @Test
    public void sizeButtonTogglesBrushPanelAndSeekBarSetsWidth() {
        ImageEditingActivity activity = open();
        View brushPanel = activity.findViewById(R.id.ll_sbBrush);
        // Opening the offset panel first lets the brush click show that the two panels exclude
        // each other.
        click(activity, R.id.action_offset);

        click(activity, R.id.action_brush);
        assertEquals(View.VISIBLE, brushPanel.getVisibility());
        assertTrue(activity.findViewById(R.id.iv_action_brush).isSelected());
        assertTrue(activity.findViewById(R.id.tv_size).isSelected());
        assertFalse(activity.findViewById(R.id.iv_action_offset).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sbOffset).getVisibility());

        click(activity, R.id.action_brush);
        assertEquals(View.GONE, brushPanel.getVisibility());
        assertFalse(activity.findViewById(R.id.iv_action_brush).isSelected());

        ((SeekBar) activity.findViewById(R.id.sbBrush)).setProgress(60);
        touch(activity, MotionEvent.ACTION_DOWN, 40, 100);
        assertEquals(80f, activity.eraserPaint.getStrokeWidth(), 0f);
    }

    @Test
    public void offsetButtonTogglesOffsetPanelAndSeekBarLiftsTheStroke() {
        ImageEditingActivity activity = open();
        View offsetPanel = activity.findViewById(R.id.ll_sbOffset);
        click(activity, R.id.action_brush);

        click(activity, R.id.action_offset);
        assertEquals(View.VISIBLE, offsetPanel.getVisibility());
        assertTrue(activity.findViewById(R.id.iv_action_offset).isSelected());
        assertTrue(activity.findViewById(R.id.tv_offset).isSelected());
        assertFalse(activity.findViewById(R.id.tv_size).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sbBrush).getVisibility());

        click(activity, R.id.action_offset);
        assertEquals(View.GONE, offsetPanel.getVisibility());

        ((SeekBar) activity.findViewById(R.id.sbOffset)).setProgress(50);
        // While offset is set, the cursor paint is expected to be opaque yellow from touch down
        // onward.
        touch(activity, MotionEvent.ACTION_DOWN, 40, 150);
        assertEquals(0xFFFFFF00, activity.cursorPaint.getColor());
        touch(activity, MotionEvent.ACTION_MOVE, 160, 150);
        touch(activity, MotionEvent.ACTION_UP, 160, 150);
        draw(activity);
        // A drag along y 150 with offset 50 erases at y 100 (150 - 50) and leaves y 150 red, so
        // the stroke is lifted above the finger.
        assertEquals(0, Color.alpha(activity.editedBitmap.getPixel(100, 100)));
        assertEquals(OVERLAY, activity.editedBitmap.getPixel(100, 150));
    }

    @Test
    public void saveComposesResultAndShowsItOnResultScreen() {
        ImageEditingActivity activity = open();
        drag(activity, 100);
        draw(activity);

        click(activity, R.id.action_save_image);

        Bitmap result = ImageEditingActivity.resultBitmap;
        assertEquals(photo.getWidth(), result.getWidth());
        assertEquals(photo.getHeight(), result.getHeight());
        // Where the overlay was erased the photo shows through as blue, and elsewhere the red
        // overlay stays on top.
        assertEquals(PHOTO, result.getPixel(100, 100));
        assertEquals(OVERLAY, result.getPixel(100, 20));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, started.requestCode);
        assertEquals(ImageEdit2Activity.class.getName(), started.intent.getComponent().getClassName());

        // The result screen is built from the intent that was actually started, to prove the
        // hand-over through resultBitmap.
        ImageEdit2Activity resultScreen = Robolectric.buildActivity(ImageEdit2Activity.class, started.intent).setup().get();
        ViewGroup content = resultScreen.findViewById(android.R.id.content);
        assertSame(result, ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap());
    }

    @Test
    public void backButtonAndBackKeyFinish() {
        ImageEditingActivity activity = open();
        click(activity, R.id.back);
        assertTrue(activity.isFinishing());

        ImageEditingActivity other = open();
        // The back key needs both the down and the up event before the activity finishes.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    @Config(shadows = CountingInterstitialAd.class)
    public void interstitialLoadsOnOpenShowsOnSaveOnceLoadedAndLoadsAgainWhenClosed() throws Exception {
        ImageEditingActivity activity = open();
        // The ad field is private, so it is read by reflection.
        InterstitialAd ad = (InterstitialAd) field(activity, "interstitialAd");
        assertEquals(activity.getString(R.string.interstitial_full_screen), ad.getAdUnitId());
        assertEquals(1, CountingInterstitialAd.loads);

        click(activity, R.id.action_save_image);
        // The first save happens while isLoaded is still false, so no show is expected.
        assertEquals(0, CountingInterstitialAd.shows);
        CountingInterstitialAd.loaded = true;
        click(activity, R.id.action_save_image);
        assertEquals(1, CountingInterstitialAd.shows);

        // Firing the listener by hand stands in for the user closing the ad.
        ad.getAdListener().onAdClosed();
        assertEquals(2, CountingInterstitialAd.loads);
    }

    /** No ad server answers here, so the test counts the editor's calls on the real ad instead. */
    @Implements(InterstitialAd.class)
    public static class CountingInterstitialAd {
        /**
         * The counters are static because Robolectric creates shadow instances itself. They start
         * at zero since only this test installs the shadow.
         */
        static int loads;
        static int shows;
        static boolean loaded;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
        }

        @Implementation
        protected boolean isLoaded() {
            return loaded;
        }

        @Implementation
        protected void show() {
            shows++;
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so the field must be declared on
        // ImageEditingActivity itself.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void click(ImageEditingActivity activity, int id) {
        // performClick returns false when no click listener is attached, so this also asserts that
        // the button is wired.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static Bitmap solid(int width, int height, int color) {
        // ARGB_8888 keeps an alpha channel, which the erased-pixel checks read.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static ImageEditingActivity open() {
        // setup runs create, start and resume, so the layout and listeners exist before any click.
        return Robolectric.buildActivity(ImageEditingActivity.class).setup().get();
    }

    /** A horizontal drag along the touch line y, from x 40 to 160. */
    private static void drag(ImageEditingActivity activity, float y) {
        // The two moves give the path a midpoint at x 100, the column that the assertions sample.
        touch(activity, MotionEvent.ACTION_DOWN, 40, y);
        touch(activity, MotionEvent.ACTION_MOVE, 100, y);
        touch(activity, MotionEvent.ACTION_MOVE, 160, y);
        touch(activity, MotionEvent.ACTION_UP, 160, y);
    }

    private static void touch(ImageEditingActivity activity, int action, float x, float y) {
        // Down time and event time are set equal, and meta state 0 means no modifier keys.
        long now = SystemClock.uptimeMillis();
        // The event is sent straight to the paint view, skipping window hit-testing, so x and y
        // are in the view's own coordinates.
        activity.paintView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Runs the paint view's onDraw, which repaints editedBitmap. */
    private static void draw(ImageEditingActivity activity) {
        // The canvas size does not matter, because the assertions read editedBitmap and not this
        // canvas.
        activity.paintView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
