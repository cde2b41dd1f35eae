/*
 * Computes grid and list thumbnail sizes for a local store screen from the available area,
 * branching on tablet versus phone. The constructor fixes the horizontal details padding and takes
 * a first landscape guess from the default display. calculateThumbnailSize must then be called
 * with the real width and height before the count and size getters hold anything but zero, which
 * getIsInitDone reports. On tablets the number of thumbnails that fit in a column drives the size;
 * on phones a fixed two per row divides the width.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class LocalStoreThumbnailSize {

  private final int MENU_WIDTH = 
      GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.menu_list_item_width);
  
  private int mCountInRow;
  private int mCountInColumn;
  private int mCountInColumnSmall;      
  private int mThumbnailHeightListMode;
  private int mThumbnailWidthListMode;
  
  protected int mThumbnailWidth;
  
  private int mThumbnailHeightSmall;
  private int mHeight;
  private int mWidth;
  private boolean mIsLandscape;
  private boolean mIsInitDone;  
  private final int mDetailsPaddingHorizontal;
  
  public LocalStoreThumbnailSize() {
    if (GlobalConfiguration.isTablet()) {
      mDetailsPaddingHorizontal = (int) (16 * GlobalConfiguration.DPI);
    } else {
      mDetailsPaddingHorizontal = (int) (14 * GlobalConfiguration.DPI);
    }
    
    Display display = 
        ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    mIsLandscape = display.getWidth() >= display.getHeight() ? true : false;
  }
  
  public int getCountInColumn() {
    return mCountInColumn;
  }

  public int getCountInRow() {
    return mCountInRow;
  }
  
  public int getThumbnailHeight() {
    return mThumbnailWidth;
  }
  
  public int getThumbnailWidth() {
    return mThumbnailWidth;
  }
  
  public int getHeight() {
    return mHeight;
  }
  
  public int getWidth() {
    return mWidth;
  }
  
  public int getThumbnailHeightSmall() {
    return mThumbnailHeightSmall;
  }
  
  public void calculateThumbnailSize(int width, int height) {
    
    mIsInitDone = true;
    // This replaces the display-based guess from the constructor, so getMenuWidth follows the
    // latest call.
    mIsLandscape = width >= height;
    
    mHeight = height;
    mWidth = width;
    
    Rect rectShadow = LocalStoreNewspaperView.getContentPadding(
        GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow));

    if (GlobalConfiguration.isTablet()) {
      float newHeight = height;
      // Reserves 22 density-scaled units above and below the column.
      newHeight -= 2 * 22 * GlobalConfiguration.DPI;
      mCountInColumn =
          (int) (newHeight / GlobalConfiguration.getDimensionSize(190)); 
      // Small, lower-density, nearly square portrait tablets get one extra row; for example,
      // 800x1024 gives a ratio of 1.28, which is under 1.4.
      if (!mIsLandscape
          && GlobalConfiguration.DPI <= 1.5
          && GlobalConfiguration.SCREEN_SIZE < 4
          && (float) Math.max(width, height) / Math.min(width, height)  < 1.4f) {
        ++mCountInColumn;  
      }
      
      // Clamp order matters: the count is capped at 6 (3 in landscape), then raised to at least 2,
      // so the floor wins when a short height yields 0 or 1.
      mCountInColumn = Math.min(6, mCountInColumn);
      if (width >= height) {
        mCountInColumn = Math.min(3, mCountInColumn);
      }
      mCountInColumn = Math.max(2, mCountInColumn);
      // Each cell takes an equal share of the height plus one shadow inset, then loses that
      // shadow; e.g. newHeight 900, shadow 5 top and bottom, 3 per column gives 910/3 - 10 = 293.
      mThumbnailWidth =
          (int) ((rectShadow.top + newHeight + rectShadow.bottom) / mCountInColumn
          - rectShadow.top - rectShadow.bottom);
      
      Rect rectShadowSmallGrid = LocalStoreNewspaperView.getContentPadding(
          GApp.sInstance.getResources().getDrawable(R.drawable.shadow2));
      // The small grid fits one more thumbnail per column and uses its own shadow insets.
      mCountInColumnSmall = mCountInColumn + 1;
      mThumbnailHeightSmall = 
          (int) ((rectShadowSmallGrid.top + newHeight + rectShadowSmallGrid.bottom) / mCountInColumnSmall
          - rectShadowSmallGrid.top - rectShadowSmallGrid.bottom);
      
      mThumbnailHeightListMode = GlobalConfiguration.getDimensionSize(80);
      mThumbnailWidthListMode = GlobalConfiguration.getDimensionSize(120);
    } else {
      //phone
      mCountInRow = 2;
      
      // On phones, both side paddings and one shadow pair come off before splitting; e.g. width
      // 720, padding 28 per side and shadow 4+4 leaves 656, so each thumbnail is 328.
      float newWidth = width;
      newWidth -= 2 * mDetailsPaddingHorizontal;
      newWidth -= rectShadow.left + rectShadow.right;
      mThumbnailWidth =  (int) (newWidth / mCountInRow * 1.0f);
      
      mThumbnailHeightListMode = GlobalConfiguration.getDimensionSize(75);
      mThumbnailWidthListMode = GlobalConfiguration.getDimensionSize(100);
    }
  }
  
  public int getMenuWidth() {
    // Portrait tablets narrow the menu by 44 density-scaled units.
    if (GlobalConfiguration.isTablet() && !mIsLandscape) {
      return (int) (MENU_WIDTH - 44 * GlobalConfiguration.DPI);
    }
    
    return MENU_WIDTH;
  }
  
  public int getDetailsPaddingHorizontal() {
    return mDetailsPaddingHorizontal;
  }
  
  public int getCountInColumnSmall() {
    return mCountInColumnSmall;
  }
  
  public int getThumbnailHeightListMode() {
    return mThumbnailHeightListMode;
  }
  
  public boolean getIsInitDone() {
    return mIsInitDone;
  }
  
  public boolean getIsLandscape() {
    return mIsLandscape;
  }
  
  public int getThumbnailWidthListMode() {
    return mThumbnailWidthListMode;
  }
}
