package com.calsaro.dslrphotoeffect.utilities;

import android.graphics.Bitmap;

// The hand-over into ImageEditingActivity: its caller puts the photo and the effect overlay here
// before the screen starts.
public class EditorBitmaps {
    public static Bitmap originalBitmap;
    public static Bitmap overlayBitmap;
    public static int effectIndex;
}
