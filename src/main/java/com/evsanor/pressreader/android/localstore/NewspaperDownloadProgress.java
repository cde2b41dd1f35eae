/*
 * Shows a newspaper's download state as a small round indicator painted by an inner Drawable that
 * serves as the icon view's background. Paints and icons are loaded once in a static block from
 * the application resources and shared by every instance. Callers push a StateEnum with a
 * percentage through setState, and the background visibility through setBackgroundViewVisibility.
 * Each of these invalidates the icon only when something changed, and the next draw reads the
 * outer fields directly to choose what to paint.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class NewspaperDownloadProgress extends RelativeLayout {

  private static final Paint paintGreenFill = new Paint();
  private static final Paint paintBlack;
  private static final Paint paintSystemBackground;
  private static final Paint paintWhiteFill;
  /**
   * Thickness of the white ring left visible between the outer circle and the inner fill.
   */
  private static final float progressWidth =
      2 * GlobalConfiguration.DPI;

  private final static Drawable sDrawableDownload;
  private final static Drawable sDrawableCompleted;
  private final static Drawable sDrawableCloud;
  
  public enum StateEnum {
    None,
    Stopped,
    Downloading,
    Cloud,
    Ready
  }

  private boolean mBackgroundVisible;
  /**
   * None draws nothing, so a new view stays blank until setState is called.
   */
  private StateEnum mState = StateEnum.None;
  private int mProgress;
  private View downloadIcon;
  private View backgroundView;

  static {
    paintGreenFill.setAntiAlias(true);
    paintGreenFill.setColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green));
    paintGreenFill.setStyle(Paint.Style.FILL);

    paintBlack = new Paint();
    paintBlack.setAntiAlias(true);
    paintBlack.setColor(Color.BLACK);
    paintBlack.setStyle(Paint.Style.FILL);

    paintSystemBackground = new Paint();
    paintSystemBackground.setAntiAlias(true);
    paintSystemBackground.setColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_background));
    paintSystemBackground.setStyle(Paint.Style.FILL);

    paintWhiteFill = new Paint();
    paintWhiteFill.setAntiAlias(true);
    paintWhiteFill.setColor(Color.WHITE);
    paintWhiteFill.setStyle(Paint.Style.FILL);
    
    sDrawableDownload = GApp.sInstance.getResources().getDrawable(R.drawable.ic_download);
    sDrawableCompleted = GApp.sInstance.getResources().getDrawable(R.drawable.ic_check);
    sDrawableCloud = GApp.sInstance.getResources().getDrawable(R.drawable.i_cloud);
  }

  public NewspaperDownloadProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflating into this view must come before the findViewById lookups below.
    LayoutInflater.from(context).inflate(R.layout.newspaper_download_progress, this);
    
    // Resolves the theme's selectable item background so the whole view shows touch feedback.
    TypedValue outValue = new TypedValue();
    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    setBackgroundResource(outValue.resourceId);
    
    downloadIcon = findViewById(R.id.downloadIcon);
    backgroundView = findViewById(R.id.backgroundView);

    // Repainting the icon means invalidating this view, whose background reads the current state
    // fields.
    downloadIcon.setBackgroundDrawable(new StateDrawable());
  }

  public void setBackgroundViewVisibility(boolean visible) {
    // Visibility is applied on every call, but the icon repaints only on a change, since the inner
    // circle's color depends on this flag.
    backgroundView.setVisibility(visible ? VISIBLE : INVISIBLE);
    if (mBackgroundVisible != visible) {
      mBackgroundVisible = visible;
      downloadIcon.invalidate();
    }
  }
  
  public void setState(StateEnum state, int progress) {
    boolean invalidate = false;
    // State and progress are compared separately so a single invalidate covers either change; a
    // null state makes equals throw.
    if (!state.equals(mState)) {
      mState = state;
      invalidate = true;
    }

    if (mProgress != progress) {
      mProgress = progress;
      invalidate = true;
    }

    if (invalidate) {
      downloadIcon.invalidate();
    }
  }

  /**
   * Alpha and color filter are ignored; drawing depends only on the enclosing view's state,
   * progress and background flag.
   */
  private class StateDrawable extends Drawable {

    private float centerRectWidth;

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
      return 0;
    }

    @Override
    public void draw(Canvas canvas) { 
      canvas.drawColor(Color.TRANSPARENT);
      
      if (mState.equals(StateEnum.None)) {
        return;
      }

      // The circle radius is the canvas width divided by 4.6; e.g. a 92-pixel width gives 20, so
      // the circle spans 40 pixels.
      int rc = (int) (canvas.getWidth() / 4.6f);
      if (mState.equals(StateEnum.Ready)) {
        
        //green
        canvas.drawCircle(canvas.getWidth() / 2f,
            canvas.getHeight() / 2f,
            rc,
            paintGreenFill);
      
        // The icon spans the diameter minus two density-scaled units on each side, and its height
        // keeps the drawable's aspect ratio; with rc 20 and 4 pixels for that unit size, the width
        // is 32.
        int iconWidth = 
            rc * 2 - GlobalConfiguration.getDimensionSize(2) * 2;
        int iconHeight =
            (int) (sDrawableCompleted.getIntrinsicHeight() * iconWidth * 1.0f / sDrawableCompleted.getIntrinsicWidth());
        // Bounds center the icon on the canvas.
        sDrawableCompleted.setBounds(
            (int)((canvas.getWidth() - iconWidth) / 2.f),
            (int)((canvas.getHeight() - iconHeight) / 2.f),
            (int)((canvas.getWidth() - iconWidth) / 2.f + iconWidth),
            (int)((canvas.getHeight() - iconHeight) / 2.f + iconHeight));
        sDrawableCompleted.draw(canvas);

      } else if (mState.equals(StateEnum.Stopped)) {
        
        //white around
        canvas.drawCircle(canvas.getWidth() / 2f,
            canvas.getHeight() / 2f,
            rc,
            paintWhiteFill);
        
        //inner circle
        canvas.drawCircle(canvas.getWidth() / 2f,
            canvas.getHeight() / 2f,
            rc - progressWidth,
            mBackgroundVisible ? paintBlack : paintSystemBackground);

        int iconWidth = 
            rc * 2 - GlobalConfiguration.getDimensionSize(2) * 2;
        int iconHeight =
            (int) (sDrawableDownload.getIntrinsicHeight() * iconWidth * 1.0f / sDrawableDownload.getIntrinsicWidth());
        sDrawableDownload.setBounds(
            (int)((canvas.getWidth() - iconWidth) / 2.f),
            (int)((canvas.getHeight() - iconHeight) / 2.f),
            (int)((canvas.getWidth() - iconWidth) / 2.f + iconWidth),
            (int)((canvas.getHeight() - iconHeight) / 2.f + iconHeight));
        sDrawableDownload.draw(canvas);

      } else if (mState.equals(StateEnum.Cloud)) {
          
          // The cloud has no circle and is drawn 20% wider than the diameter, so it reaches past
          // the circle used by other states.
          int iconWidth = (int) (rc * 2 * 1.2f);
          int iconHeight = (int) (sDrawableCloud.getIntrinsicHeight() * iconWidth * 1.0f / sDrawableCloud.getIntrinsicWidth());
          sDrawableCloud.setBounds(
              (int)((canvas.getWidth() - iconWidth) / 2.f),
              (int)((canvas.getHeight() - iconHeight) / 2.f),
              (int)((canvas.getWidth() - iconWidth) / 2.f + iconWidth),
              (int)((canvas.getHeight() - iconHeight) / 2.f + iconHeight));
          sDrawableCloud.draw(canvas);

      } else if (mState.equals(StateEnum.Downloading)) {

        //white around
        canvas.drawCircle(canvas.getWidth() / 2f,
            canvas.getHeight() / 2f,
            rc,
            paintWhiteFill);

        //green progress
        if (mProgress > 0 && mState.equals(StateEnum.Downloading)) {
          // The sweep starts at -90 degrees, which is 12 o'clock, and runs clockwise; progress 25
          // sweeps 90 degrees. The wedge is filled, and the inner circle drawn next covers its
          // middle, so only a green ring of progressWidth stays visible.
          canvas.drawArc(new RectF(
                      canvas.getWidth() / 2f - rc,
                      canvas.getHeight() / 2f - rc,
                      canvas.getWidth() / 2f + rc,
                      canvas.getHeight() / 2f + rc)
              , -90
              , mProgress * 360 / 100f
              , true
              , paintGreenFill);
        }

        //inner circle with white square
        canvas.drawCircle(canvas.getWidth() / 2f,
            canvas.getHeight() / 2f,
            rc - progressWidth,
            mBackgroundVisible ? paintBlack : paintSystemBackground);
        // This is the square's half-side, a third of the radius, so the white square is two thirds
        // of the radius wide.
        centerRectWidth = rc * 2 / 6f;
        canvas.drawRect(canvas.getWidth() / 2f - centerRectWidth,
            canvas.getHeight() / 2f - centerRectWidth,
            canvas.getWidth() / 2f + centerRectWidth,
            canvas.getHeight() / 2f + centerRectWidth,
            paintWhiteFill);
      }
    }
  }
}
