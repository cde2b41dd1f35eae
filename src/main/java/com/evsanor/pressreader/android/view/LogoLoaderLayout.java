/*
 * Inflates logoloader and renders the logo_loader drawable into a bitmap as wide as logoImage's
 * layout width, with the height taken from the drawable's aspect ratio, then sets that bitmap on
 * the image. The two setters show or hide the logo and the progress bar independently.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class LogoLoaderLayout extends LinearLayout {

    public LogoLoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.logoloader, this);

        // In the editor both fields stay null, so the setters would throw there. logoImage's
        // layout width must be a positive pixel value, because createBitmap rejects sizes of zero
        // or below, as with MATCH_PARENT or WRAP_CONTENT. Example: a width of 200 with a 400×100
        // drawable gives a 200×50 bitmap.
        if (!isInEditMode()) {
            logoImage = (ImageView) findViewById(R.id.logoImage);
            logoProgress = (ProgressBar) findViewById(R.id.logoProgress);

            Drawable draw = GApp.sInstance.getResources().getDrawable(R.drawable.logo_loader);
            int w = logoImage.getLayoutParams().width;
            int h = (int) (draw.getIntrinsicHeight() * w * 1f / draw.getIntrinsicWidth());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            draw.draw(canvas);

            logoImage.setImageBitmap(bitmap);
        }
    }

    public void setLogoVisibility(int visibility) {
        logoImage.setVisibility(visibility);
    }

    public void setLogoProgressVisibility(int visibility) {
        logoProgress.setVisibility(visibility);
    }

    private ImageView logoImage;
    private ProgressBar logoProgress;
}
