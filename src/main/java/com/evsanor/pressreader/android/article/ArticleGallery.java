/*
 * Shows a list of article images as swipeable pages on a black background, one inflated item view
 * per image with caption, byline and a page index. Bitmaps come from a cache shared with the
 * caller; a missing one is rendered from the PDF controller on the thread pool, decoded, and
 * posted to the main handler, which fills the cache and rebinds the page found by its tag. A
 * finished flag, set by clear or on detach, together with the activity's finishing state stops
 * pending loads from touching views.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.view.FontUtil;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.List;

public class ArticleGallery extends ViewPager {
	
	/**
	 * Set by clear and never reset here, so once the gallery is detached, loads still in flight
	 * stop before updating anything.
	 */
	private boolean mIsFinished;
	/**
	 * Shared by all pages: a tap on any page flips it, and bindData hides each page's caption
	 * block while it is true.
	 */
	private boolean mFullScreen;
	private List<Image> images;
	protected PdfDocumentController mPdfController;
	
	public ArticleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		clear();
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Width of the window's visible frame in pixels, used as the render width of each page image;
	 * when that frame has width 0 it falls back to the full display width. The cast requires an
	 * Activity context.
	 */
	private int getImageMaxWidth() {
		Rect rectangle = new Rect();
		Window window = ((Activity)getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

		int viewWidth = rectangle.width();
		if(viewWidth == 0) {
			viewWidth = getResources().getDisplayMetrics().widthPixels; 
		}
		
		return viewWidth;
	}

	/**
	 * True once clear has run or the hosting activity is finishing.
	 */
	private boolean isFinished() {
		return mIsFinished ? true : ((Activity)getContext()).isFinishing();
	}
	
	/**
	 * Marks the gallery as finished so that pending image loads no longer update the views.
	 */
	public void clear() {
		mIsFinished = true;
	}
	
	/**
	 * Each call sets a new adapter, so all pages are rebuilt, then jumps to the page of
	 * selectedImage.
	 */
	public void showImages(List<Image> images, final Image selectedImage, final LruCache<Image, Bitmap> cache, PdfDocumentController pdfController) {
		mPdfController = pdfController;
		this.images = images;
		setAdapter(new PagerAdapter() {

			
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			// Called when a page is inflated and again when its bitmap arrives. The index is
			// 1-based from indexOf, e.g. the third of five images shows 3 and 5, and it is hidden
			// for a single image. The tag set here is how the loader finds this page again; with
			// no cached bitmap the progress bar shows.
			private void bindData(View itemView, Image item) {
				ImageView image = (ImageView)itemView.findViewById(R.id.image);
				
				TextView title = ((TextView)itemView.findViewById(R.id.title)); 
				TextView index = ((TextView)itemView.findViewById(R.id.index));
				TextView author = ((TextView)itemView.findViewById(R.id.author));
				
				ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
				View dataLayout = itemView.findViewById(R.id.dataLayout);
				dataLayout.setVisibility(mFullScreen ? View.INVISIBLE : View.VISIBLE);
				
				index.setText(
						GApp.sInstance.getString(
								R.string.title_page,
								images.indexOf(item) + 1,
								getCount()));
				index.setVisibility(getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
				
				author.setText("");
				if(item.getByline() != null) {
					author.setText(item.getByline().getText());
				} 

				title.setText(""); 
				
				if(item.getCaption()!= null) {
					title.setText(item.getCaption().getText()); 
				} 
				
				itemView.setTag(item);
				
				Bitmap bitmap = cache.get(item);
				
				progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
				image.setImageBitmap(bitmap);
			}

			@Override
			public Object instantiateItem(final ViewGroup container, int position) {
				
				final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.article_gallery_item, null);
				((TextView)itemView.findViewById(R.id.title)).setTypeface(FontUtil.TYPEFACE_MEDIUM);
				((TextView)itemView.findViewById(R.id.index)).setTypeface(FontUtil.TYPEFACE_REGULAR);
				((TextView)itemView.findViewById(R.id.author)).setTypeface(FontUtil.TYPEFACE_REGULAR);
				final Image item = images.get(position);
				
				bindData(itemView, item);
				
				final int width = getImageMaxWidth();
				// Height keeps the image's aspect ratio: a rect 400 wide and 300 high at width
				// 1080 gives 810.
				final int height = (int) (1.0f * width * item.getRect().height / item.getRect().width);

				
				// Only uncached images are rendered; the finished checks before and after the slow
				// render skip work once the gallery is gone.
				if(cache.get(item) == null) {
					GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Load thumbnail") {

						@Override
						public void run() {
							if(ArticleGallery.this.isFinished()) {
								return;
							}
							
							final File file = ArticleUtils.createImageBySize(mPdfController, item, width, height);
							
							if(ArticleGallery.this.isFinished()) {
								return;
							}
							
							
							// A missing or empty file leaves the page showing its progress bar.
							if(!file.exists() || file.length() == 0) {
								return;
							}
							final Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
							if(b != null && !ArticleGallery.this.isFinished()) {
								HandlerHolder.getHandler().post(new Runnable() {
									
									@Override
									public void run() {
										if(ArticleGallery.this.isFinished()) {
											return;
										}
										
										// Runs on the main thread; if the page is no longer
										// instantiated, findViewWithTag returns null and the
										// cached bitmap is used when the page is next created.
										cache.put(item, b);
										View view = findViewWithTag(item);
										if(view != null) {
											bindData(view, item);
										}
									}
								});
							}
							
						}
					});
				}
				
				container.addView(itemView);
				// Toggles full screen for the whole gallery but updates only the tapped page's
				// caption block at once; other pages pick up the flag when bound.
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mFullScreen = !mFullScreen;
						View dataLayout = v.findViewById(R.id.dataLayout);
						dataLayout.setVisibility(mFullScreen ? View.INVISIBLE : View.VISIBLE);
						
						onFullScreenChanged(mFullScreen);
					}
				});
				return itemView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}
			
			
		});
		setCurrentItem(images.indexOf(selectedImage));
	}
	
	/**
	 * Empty hook called after each full-screen toggle, for subclasses to react.
	 */
	protected void onFullScreenChanged(boolean fullScreen) {
		
	}
}
