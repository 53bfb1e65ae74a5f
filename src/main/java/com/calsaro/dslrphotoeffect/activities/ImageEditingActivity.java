/*
 * Lets the user erase parts of an effect overlay laid over a photo by painting with a finger, then
 * flattens the two into one bitmap and opens the next editing screen. onCreate reads the photo and
 * overlay from EditorBitmaps, shows the photo in an ImageView and stacks a PaintView above it.
 * PaintView keeps a list of strokes, each a Path with its own clearing Paint. Every draw repaints
 * the overlay into a screen-sized bitmap and clears each stroke out of it again, so undo and redo
 * only have to move strokes between two lists. Seek bars set brushSize and offset, which the touch
 * handler reads on each event; saveImage composites the result into a static field and shows an
 * interstitial ad if one has loaded.
 */
package com.calsaro.dslrphotoeffect.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calsaro.dslrphotoeffect.R;
import com.calsaro.dslrphotoeffect.utilities.EditorBitmaps;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageEditingActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Static, written by saveImage with the flattened photo just before ImageEdit2Activity starts;
     * the Intent carries no extras, so this field is how the bitmap leaves this screen.
     */
    static Bitmap resultBitmap;
    /**
     * Reset to 1 on every onCreate; nothing else in this class reads or changes it.
     */
    static int editMode = 1;
    PaintView paintView;
    Paint cursorPaint;
    Paint eraserPaint;
    Bitmap sourceBitmap;
    int effectIndex;
    /**
     * Screen-sized buffer created by PaintView that holds the overlay minus the erased strokes; it
     * is what the view shows and what saveImage draws over the photo.
     */
    Bitmap editedBitmap;
    Bitmap overlayBitmap;
    FrameLayout containerLayout;
    ImageView initialImageView;
    /**
     * Pixels the erase point is moved above the finger, so the finger does not cover what is being
     * erased; 0 erases right under the touch.
     */
    int offset = 0;
    /**
     * Eraser stroke width in pixels, also used to size the cursor ring. The 55 here is replaced by
     * 50 in initViews, which runs before PaintView reads it.
     */
    int brushSize = 55;
    private LinearLayout offsetLayout;
    private InterstitialAd interstitialAd;
    /**
     * Both panels start hidden; onClick keeps at most one visible by hiding the other whenever one
     * is toggled.
     */
    private boolean brushPanelHidden = true;
    private boolean offsetPanelHidden = true;
    private ImageView backButton;
    private ImageView saveButton;
    private LinearLayout undoButton;
    private LinearLayout redoButton;
    private LinearLayout brushButton;
    private LinearLayout offsetButton;
    private LinearLayout brushLayout;
    private SeekBar brushSeekBar;
    private SeekBar offsetSeekBar;

    /**
     * Draws on top of the photo and turns finger movement into strokes that erase the overlay. It
     * reads and writes the activity's brushSize, offset, eraserPaint, cursorPaint, editedBitmap
     * and overlayBitmap, so it must be built after initViews has run and after overlayBitmap is
     * set.
     */
    public class PaintView extends ImageView implements OnTouchListener {
        private int index;
        private Paint paint;
        /**
         * Strokes in drawing order. The last entry is the path being drawn or about to be drawn;
         * undo and redo rely on that.
         */
        private ArrayList<Stroke> strokes;
        /**
         * Used as a stack: the last entry is the most recently undone stroke.
         */
        private ArrayList<Stroke> redoStrokes;
        private Canvas drawCanvas;
        private Canvas tempCanvas;
        private Paint bitmapPaint;
        private Path currentPath;
        private float touchX;
        private float touchY;
        private boolean touched = false;

        public PaintView(Context context) {
            super(context);
            this.paint = new Paint();
            this.strokes = new ArrayList<>();
            this.redoStrokes = new ArrayList<>();
            setFocusable(true);
            setFocusableInTouchMode(true);
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;
            setOnTouchListener(this);
            // Sized to the display rather than to the overlay, so the overlay is drawn at its own
            // size from the top-left corner.
            ImageEditingActivity.this.editedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Config.ARGB_8888);
            this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Blurred stroke that clears pixels of the overlay where the user paints
            ImageEditingActivity.this.eraserPaint = new Paint();
            ImageEditingActivity.this.eraserPaint.setAntiAlias(true);
            ImageEditingActivity.this.eraserPaint.setDither(true);
            ImageEditingActivity.this.eraserPaint.setColor(Color.TRANSPARENT);
            ImageEditingActivity.this.eraserPaint.setStyle(Style.STROKE);
            ImageEditingActivity.this.eraserPaint.setStrokeJoin(Join.ROUND);
            ImageEditingActivity.this.eraserPaint.setStrokeCap(Cap.ROUND);
            ImageEditingActivity.this.eraserPaint.setStrokeWidth(ImageEditingActivity.this.brushSize);
            ImageEditingActivity.this.eraserPaint.setMaskFilter(new BlurMaskFilter(10.0f, Blur.NORMAL));
            ImageEditingActivity.this.eraserPaint.setAlpha(0);
            // CLEAR does the erasing: pixels under the stroke become fully transparent whatever
            // the paint's color, so the photo below shows through.
            ImageEditingActivity.this.eraserPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            ImageEditingActivity.this.cursorPaint = new Paint();
            ImageEditingActivity.this.cursorPaint.setDither(true);
            ImageEditingActivity.this.cursorPaint.setColor(Color.TRANSPARENT);
            ImageEditingActivity.this.cursorPaint.setStyle(Style.STROKE);
            ImageEditingActivity.this.cursorPaint.setAntiAlias(true);
            ImageEditingActivity.this.cursorPaint.setStrokeWidth(5.0f);
            this.drawCanvas = new Canvas();
            this.drawCanvas.setBitmap(ImageEditingActivity.this.editedBitmap);
            this.currentPath = new Path();
            // Seeds the list with the path the first touch will fill, so the list is never empty
            // and undo's size check never removes this entry.
            this.strokes.add(new Stroke(this.currentPath, this.index, ImageEditingActivity.this.eraserPaint));
            this.tempCanvas = new Canvas();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.drawCanvas.drawBitmap(ImageEditingActivity.this.overlayBitmap, 0.0f, 0.0f, this.bitmapPaint);
            canvas.drawBitmap(ImageEditingActivity.this.editedBitmap, 0.0f, 0.0f, null);
            Iterator<Stroke> it = this.strokes.iterator();
            while (it.hasNext()) {
                Stroke stroke = it.next();
                // Ring radius is brushSize minus an amount chosen by exact value: 80 gives 42, 55
                // gives 28, anything else subtracts 18. So the default 50 gives 32, and the
                // smallest brush, 20, gives 2. The ring is drawn once per list entry, always at
                // the same point.
                if (ImageEditingActivity.this.brushSize == 80) {
                    canvas.drawCircle(this.touchX, this.touchY, ImageEditingActivity.this.brushSize - 38, ImageEditingActivity.this.cursorPaint);
                } else if (ImageEditingActivity.this.brushSize == 55) {
                    canvas.drawCircle(this.touchX, this.touchY, ImageEditingActivity.this.brushSize - 27, ImageEditingActivity.this.cursorPaint);
                } else {
                    canvas.drawCircle(this.touchX, this.touchY, ImageEditingActivity.this.brushSize - 18, ImageEditingActivity.this.cursorPaint);
                }
                // Draws into editedBitmap, not the view canvas, punching the stroke out of the
                // overlay copy.
                this.drawCanvas.drawPath(stroke.getPath(), stroke.getPaint());
            }
        }

        /**
         * Restarts the path that is the last list entry at the touch point; touchX and touchY keep
         * the previous point for touchMove.
         */
        private void touchStart(float x, float y) {
            this.currentPath.reset();
            this.currentPath.moveTo(x, y);
            this.touchX = x;
            this.touchY = y;
        }

        private void touchMove(float x, float y) {
            float dx = Math.abs(x - this.touchX);
            float dy = Math.abs(y - this.touchY);
            if (dx >= 0.0f || dy >= 0.0f) {
                // Uses the previous point as the control point and the midpoint as the end, which
                // smooths the line. Example: previous (100,200), new (110,220) adds a curve to
                // (105,210).
                this.currentPath.quadTo(this.touchX, this.touchY, (this.touchX + x) / 2.0f, (this.touchY + y) / 2.0f);
                this.touchX = x;
                this.touchY = y;
            }
        }

        /**
         * Ends the current path at the last point, then appends a fresh Path and a fresh Paint as
         * the new last entry. Because each stroke keeps its own Paint, later brush size changes
         * reach only the new paint, and finished strokes keep the width they were drawn with.
         */
        private void touchUp() {
            this.currentPath.lineTo(this.touchX, this.touchY);
            this.currentPath = new Path();
            ImageEditingActivity.this.eraserPaint = new Paint();
            ImageEditingActivity.this.eraserPaint.setAntiAlias(true);
            ImageEditingActivity.this.eraserPaint.setDither(true);
            ImageEditingActivity.this.eraserPaint.setColor(Color.TRANSPARENT);
            ImageEditingActivity.this.eraserPaint.setStyle(Style.STROKE);
            ImageEditingActivity.this.eraserPaint.setStrokeJoin(Join.ROUND);
            ImageEditingActivity.this.eraserPaint.setStrokeCap(Cap.ROUND);
            ImageEditingActivity.this.eraserPaint.setAlpha(0);
            ImageEditingActivity.this.eraserPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            ImageEditingActivity.this.eraserPaint.setMaskFilter(new BlurMaskFilter(10.0f, Blur.NORMAL));
            // This new paint has no width yet; onTouch sets it on the next event, before anything
            // is drawn with it.
            this.strokes.add(new Stroke(this.currentPath, this.index, ImageEditingActivity.this.eraserPaint));
            // Hides the ring once the finger lifts.
            ImageEditingActivity.this.cursorPaint.setColor(Color.TRANSPARENT);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            this.touched = true;
            float x = event.getX();
            // Example: a touch at y=500 with offset 100 erases at y=400.
            float y = event.getY() - ImageEditingActivity.this.offset;
            // Set on every event, so the active stroke always uses the latest seek bar value.
            ImageEditingActivity.this.eraserPaint.setStrokeWidth(ImageEditingActivity.this.brushSize);
            if (ImageEditingActivity.this.offset > 0) {
                // The cursor ring shows only when an offset is set; otherwise it is transparent.
                ImageEditingActivity.this.cursorPaint.setColor(Color.YELLOW);
            } else {
                ImageEditingActivity.this.cursorPaint.setColor(Color.TRANSPARENT);
            }
            // Any other action is ignored, but still consumed by returning true.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUp();
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    invalidate();
                    break;
            }
            return true;
        }

        // The last entry is the path still being drawn, so the one before it is undone
        public void undo() {
            // Example: with two finished strokes plus the active path, size is 3, so index 1, the
            // newer finished stroke, moves to redoStrokes. With only the active path left, size is
            // 1 and nothing happens.
            int lastElem = strokes.size() - 2;
            if (strokes.size() > 1) {
                redoStrokes.add(strokes.remove(lastElem));
                invalidate();
            }
        }

        public void redo() {
            int lastElem = redoStrokes.size() - 1;
            if (redoStrokes.size() > 0) {
                // Back before the path still being drawn, which stays the last entry for undo.
                strokes.add(strokes.size() - 1, redoStrokes.remove(lastElem));
                invalidate();
            }
        }

        /**
         * Pairs a path with the paint it was drawn with, so each stroke keeps its own width.
         */
        class Stroke {
            private Paint paint;
            private Path path;
            private int index;

            public Stroke(Path path, int index, Paint paintbrush) {
                this.path = path;
                this.index = index;
                this.paint = paintbrush;
            }

            public Path getPath() {
                return this.path;
            }

            public Paint getPaint() {
                return this.paint;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts at creation, giving the ad time to be ready by the time the user saves.
        this.interstitialAd = createInterstitialAd();
        loadAd();
        // Before Jelly Bean the window is made fullscreen with the flag.
        if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_edit);
        initViews();
        editMode = 1;
        this.containerLayout = (FrameLayout) findViewById(R.id.rl);
        this.initialImageView = (ImageView) findViewById(R.id.initial);
        this.sourceBitmap = EditorBitmaps.originalBitmap;
        this.overlayBitmap = EditorBitmaps.overlayBitmap;
        this.effectIndex = EditorBitmaps.effectIndex;
        // If either bitmap is missing, a short error message is shown and the activity is asked to
        // finish.
        if (this.sourceBitmap == null || this.overlayBitmap == null) {
            Toast.makeText(getApplicationContext(), "Error Occured.", Toast.LENGTH_SHORT).show();
            finish();
        }
        this.initialImageView.setImageBitmap(this.sourceBitmap);
        this.paintView = new PaintView(this);
        this.containerLayout.setForegroundGravity(Gravity.CENTER);
        // Added after the layout's existing children, so it lies on top of initialImageView and
        // receives the touches first.
        this.containerLayout.addView(this.paintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Looks up the six buttons and wires them to onClick, then finds the two panels and hooks
     * their seek bars to brushSize and offset.
     */
    private void initViews() {
        this.backButton = (ImageView) findViewById(R.id.back);
        this.saveButton = (ImageView) findViewById(R.id.action_save_image);
        this.undoButton = (LinearLayout) findViewById(R.id.action_undo);
        this.redoButton = (LinearLayout) findViewById(R.id.action_redo);
        this.brushButton = (LinearLayout) findViewById(R.id.action_brush);
        this.offsetButton = (LinearLayout) findViewById(R.id.action_offset);
        this.backButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.undoButton.setOnClickListener(this);
        this.redoButton.setOnClickListener(this);
        this.brushButton.setOnClickListener(this);
        this.offsetButton.setOnClickListener(this);
        this.brushLayout = (LinearLayout) findViewById(R.id.ll_sbBrush);
        this.offsetLayout = (LinearLayout) findViewById(R.id.ll_sbOffset);
        this.brushSize = 50;

        this.brushSeekBar = (SeekBar) findViewById(R.id.sbBrush);
        this.brushSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives a 20-pixel brush, so the width never drops below 20; progress
                // 60 gives 80.
                ImageEditingActivity.this.brushSize = progress + 20;
            }
        });
        this.offsetSeekBar = (SeekBar) findViewById(R.id.sbOffset);
        this.offsetSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Offset in pixels equals the progress value directly.
                ImageEditingActivity.this.offset = progress;
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_brush:
                if (this.brushPanelHidden) {
                    findViewById(R.id.iv_action_brush).setSelected(true);
                    findViewById(R.id.tv_size).setSelected(true);
                    findViewById(R.id.iv_action_offset).setSelected(false);
                    findViewById(R.id.tv_offset).setSelected(false);
                   this.brushLayout.setVisibility(View.VISIBLE);
                   this.brushPanelHidden = false;
                } else {
                    findViewById(R.id.iv_action_brush).setSelected(false);
                    findViewById(R.id.tv_size).setSelected(false);
                    this.brushLayout.setVisibility(View.GONE);
                    this.brushPanelHidden = true;
                }
                this.offsetLayout.setVisibility(View.GONE);
                this.offsetPanelHidden = true;
                return;
            case R.id.action_offset:
                if (this.offsetPanelHidden) {
                    findViewById(R.id.iv_action_offset).setSelected(true);
                    findViewById(R.id.tv_offset).setSelected(true);
                    findViewById(R.id.iv_action_brush).setSelected(false);
                    findViewById(R.id.tv_size).setSelected(false);
                    this.offsetLayout.setVisibility(View.VISIBLE);
                    this.offsetPanelHidden = false;
                } else {
                    findViewById(R.id.iv_action_offset).setSelected(false);
                    findViewById(R.id.tv_offset).setSelected(false);
                    this.offsetLayout.setVisibility(View.GONE);
                    this.offsetPanelHidden = true;
                }
                this.brushLayout.setVisibility(View.GONE);
                this.brushPanelHidden = true;
                return;
            case R.id.action_redo:
                this.paintView.redo();
                this.brushLayout.setVisibility(View.GONE);
                this.brushPanelHidden = true;
                this.offsetLayout.setVisibility(View.GONE);
                this.offsetPanelHidden = true;
                return;
            case R.id.action_save_image:
                saveImage();
                return;
            case R.id.action_undo:
                this.paintView.undo();
                this.brushLayout.setVisibility(View.GONE);
                this.brushPanelHidden = true;
                this.offsetLayout.setVisibility(View.GONE);
                this.offsetPanelHidden = true;
                return;
            case R.id.back:
                finish();
                return;
            default:
                return;
        }
    }

    /**
     * The result has the photo's size and config, falling back to ARGB_8888 when getConfig returns
     * null. editedBitmap is drawn unscaled at the origin, so only the part overlapping the photo
     * from the top-left corner lands in the result, and erased areas let the photo show through.
     */
    public void saveImage() {
        int w = this.sourceBitmap.getWidth();
        int h = this.sourceBitmap.getHeight();
        System.out.println(w + " , " + h);
        System.out.println(this.editedBitmap.getWidth() + " , " + this.editedBitmap.getHeight());
        resultBitmap = Bitmap.createBitmap(w, h, this.sourceBitmap.getConfig() == null ? Config.ARGB_8888 : this.sourceBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(this.sourceBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(this.editedBitmap, 0.0f, 0.0f, null);
        // resultBitmap is already set before this call, so the started screen can read it. The ad
        // is shown after the next activity has been started.
        startActivityForResult(new Intent(this, ImageEdit2Activity.class), 20);
        showAd();
    }

    /**
     * Builds the interstitial with the unit id from resources; closing an ad starts loading the
     * next one, so a later save can show another ad.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                loadAd();
            }

        });
        return interstitialAd;
    }

    private void loadAd() {
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only when a load has finished; otherwise saving goes on without one.
     */
    private void showAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
