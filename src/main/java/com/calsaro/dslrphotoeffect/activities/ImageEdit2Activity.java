package com.calsaro.dslrphotoeffect.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

// The result screen: shows the composite that ImageEditingActivity.saveImage hands over through
// the static resultBitmap.
public class ImageEdit2Activity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView resultImageView = new ImageView(this);
        resultImageView.setImageBitmap(ImageEditingActivity.resultBitmap);
        setContentView(resultImageView);
    }
}
