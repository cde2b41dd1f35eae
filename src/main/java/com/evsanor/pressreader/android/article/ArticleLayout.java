package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import androidx.collection.LruCache;
import androidx.palette.graphics.Palette;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.view.FontUtil;

import java.io.File;
import java.util.List;

public class ArticleLayout extends ArticleLayoutBase {

	/**
	 * Task that builds the body text; replaced on each showArticle.
	 */
	private AsyncTask<Void, Void, Void> mTask;
	/**
	 * Task that renders the top image; only started when a top image is set.
	 */
	private AsyncTask<Void, Void, Void> mTask2;
	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mAuthor;
	private TextView mText;
	private ImageView mImage;
	private ScrollView scrollView;
	private ArticleImages mArticleImages;
	private TextView mImageTitle;
	/**
	 * Holds up to 20 undecorated top-image bitmaps keyed by Image, handed to the gallery so it can
	 * reuse them; emptied on detach.
	 */
	private LruCache<Image, Bitmap> mImageCache = new LruCache<>(20);
	private View statusBarBackground;
	/**
	 * Time of the last scroll or overscroll, used to suppress long presses that follow a scroll.
	 */
	private long scrollChangedTime;
	private View toolBarExtra;

	public ArticleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated without a parent and added to the scroll view below; the findViewById calls
		// further down work only after that, because the views must be descendants of this layout.
		View view = LayoutInflater.from(context).inflate(R.layout.article_layout, null);
		final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				// A long press within 1000 ms of the last scroll is ignored, so a fling that ends
				// with a held finger is not reported.
				if (mListener != null && Math.abs(scrollChangedTime - System.currentTimeMillis()) > 1000) {
					mListener.longPress((int)e.getX(), (int)e.getY());
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollChangedTime = System.currentTimeMillis();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		});

		scrollView = new ScrollView(getContext(), null) {

			@Override
			protected void onOverScrolled(int scrollX, int scrollY,
					boolean clampedX, boolean clampedY) {
				scrollChangedTime = System.currentTimeMillis();
				super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			}

			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				scrollChangedTime = System.currentTimeMillis();
				setStatusBarAlpha(t);
				if (mListener != null) {
					mListener.scrollChanged(l, t, oldl, oldt);
				}
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {

				// When the detector reports the event handled, the scroll view takes the gesture
				// from its children.
				if (detector.onTouchEvent(ev)) {
					return true;
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
		scrollView.addView(view);
		addView(scrollView);

		statusBarBackground = new View(getContext(), null);
		statusBarBackground.setVisibility(GONE);
		int statusBarColorDefault = Color.parseColor("#7f7f7f");
		// Backdrop color comes from the theme's colorPrimaryDark, with mid-gray as a fallback; the
		// TypedArray is recycled in finally even if reading fails.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { R.attr.colorPrimaryDark });
		try {
			if (a != null && a.length() > 0) {
				statusBarBackground.setBackgroundColor(a.getColor(0, statusBarColorDefault));
			} else {
				statusBarBackground.setBackgroundColor(statusBarColorDefault);
			}
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
		addView(statusBarBackground);
		// Layout params exist only after addView, so the height is set here and not before.
		statusBarBackground.getLayoutParams().height = getStatusBarHeight();
		// The backdrop is only shown on API 19 and later.
		statusBarBackground.setVisibility(Build.VERSION.SDK_INT < 19 ? GONE : VISIBLE);

		toolBarExtra = findViewById(R.id.toolBarExtra);
		mImage = (ImageView) findViewById(R.id.image);
		mImageTitle = (TextView) findViewById(R.id.imageTitle);
		mTitle = (TextView) findViewById(R.id.title);
		mSubTitle = (TextView) findViewById(R.id.subTitle);
		mAuthor = (TextView) findViewById(R.id.author);
		mText = (TextView) findViewById(R.id.text);
		mArticleImages = (ArticleImages) findViewById(R.id.articleImages);

		mImageTitle.setTypeface(FontUtil.TYPEFACE_MEDIUM);
		mTitle.setTypeface(FontUtil.TYPEFACE_MEDIUM);
		mSubTitle.setTypeface(FontUtil.TYPEFACE_REGULAR);
		mAuthor.setTypeface(FontUtil.TYPEFACE_LIGHT);
		mText.setTypeface(FontUtil.TYPEFACE_LIGHT);

		// Adds 5 dp of extra line spacing, scaled by the configured density.
		mText.setLineSpacing(5 * GlobalConfiguration.DPI, 1);

		mArticleImages.setListener(new ArticleImages.Listener() {
			@Override
			public void onImageClick(Image image) {
				ArticleLayout.this.onImageClick(image);
			}
		});

		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleLayout.this.onImageClick((Image) v.getTag());
			}
		});

		updateFontSize();
	}

	@Override
	public int getTopImageHeight() {
		// Reports the height set in showArticle, not the measured height; 0 while the image is
		// hidden.
		return mImage.getVisibility() == VISIBLE ? mImage.getLayoutParams().height : 0;
	}

	/**
	 * Backdrop alpha fades from 0.5 to 1 as the image scrolls up under the status bar. Example:
	 * image 600 px, bar 72 px: scroll 0 gives diff 600 and alpha 0.5; scroll 564 gives diff 36, di
	 * 0.25 and alpha 0.75; scroll 600 or more, or no image, gives 1.
	 */
	private void setStatusBarAlpha(int topScroll) {
		if (mImage.getVisibility() != VISIBLE || topScroll >= mImage.getLayoutParams().height) {
			statusBarBackground.setAlpha(1);
		} else {
			float diff = mImage.getLayoutParams().height - topScroll;
			if (diff >= statusBarBackground.getLayoutParams().height) {
				statusBarBackground.setAlpha(0.5f);
			} else {
				float di = 0.5f * diff / statusBarBackground.getLayoutParams().height;
				statusBarBackground.setAlpha(1f - di);
			}
		}
	}

	@Override
	public void updateFontSize() {
		// Scale 1 adds nothing and each further step adds 5 sp; at scale 3 the title is 30 + 10 =
		// 40 sp. The image caption keeps 12 sp at every scale.
		int fontExtra = Math.max(0, (mCurrentScale - 1) * 5);
		mImageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30 + fontExtra);
		mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17 + fontExtra);
		mAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + fontExtra);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + fontExtra);
	}

	@Override
	public void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mTask != null) {
			// cancel(false) lets a running doInBackground finish, but AsyncTask then skips
			// onPostExecute, so no view is touched after detach.
			mTask.cancel(false);
			mTask = null;
		}
		if (mTask2 != null) {
			mTask2.cancel(false);
			mTask2 = null;
		}

		mArticleImages.clear();
		mImageCache.evictAll();

		super.onDetachedFromWindow();
	}

	/**
	 * Requires the context to be an Activity. When the visible frame is still empty, width 0, it
	 * falls back to the display width.
	 */
	private int getImageMaxWidth() {
		Rect rectangle = new Rect();
		Window window = ((Activity) getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int viewWidth = rectangle.width();
		if (viewWidth == 0) {
			viewWidth = getResources().getDisplayMetrics().widthPixels;
		}
		return viewWidth;
	}

	@Override
	public void showArticle(Article article, String imageUrl, Image topImage) {
		final int imageMaxWidth = getImageMaxWidth();
		// Earlier tasks are cancelled with interruption; their onPostExecute checks isCancelled,
		// so stale results are never applied.
		if (mTask != null) {
			mTask.cancel(true);
		}

		if (mTask2 != null) {
			mTask2.cancel(true);
		}

		// The image strip stays hidden until the body text has been set.
		mArticleImages.setVisibility(INVISIBLE);

		mArticle = article;
		mImageUrl = imageUrl;
		mTopImage = topImage;

		// Each text view is cleared and hidden first, then shown only when its text is non-empty,
		// so nothing from the previous article remains.
		mTitle.setText("");
		mTitle.setVisibility(View.GONE);
		if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null && !TextUtils.isEmpty(mArticle.getTitle().getText())) {
			mTitle.setText(mArticle.getTitle().getText());
			mTitle.setVisibility(View.VISIBLE);
		}

		mSubTitle.setText("");
		mSubTitle.setVisibility(View.GONE);
		if (mArticle.getSubtitle() != null && mArticle.getSubtitle().getText() != null && !TextUtils.isEmpty(mArticle.getSubtitle().getText())) {
			mSubTitle.setText(mArticle.getSubtitle().getText());
			mSubTitle.setVisibility(View.VISIBLE);
		}

		mAuthor.setText("");
		mAuthor.setVisibility(View.GONE);
		if (mArticle.getCopyright() != null && !TextUtils.isEmpty(article.getCopyright().getText())) {
			mAuthor.setText(article.getCopyright().getText());
			mAuthor.setVisibility(View.VISIBLE);
		}

		mTask = new AsyncTask<Void, Void, Void>() {

			// Filled on the worker thread and read in onPostExecute on the UI thread.
			private StringBuffer data = new StringBuffer();

			@Override
			protected void onPostExecute(Void result) {
				if (!isCancelled()) {
					mText.setText(data.toString());
					mArticleImages.setVisibility(VISIBLE);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (!isCancelled()) {
					try {
						for (String text : mArticle.getTextLines()) {
							// Each line ends with a newline. Any exception is swallowed, so
							// whatever was joined so far is still shown.
							data.append(text).append("\n");
							if (isCancelled()) {
								break;
							}
						}

					} catch (Throwable t) {
					}
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		mImageTitle.setVisibility(View.GONE);
		mImageTitle.setText("");
		mImage.setVisibility(GONE);
		mImage.setImageBitmap(null);
		// The tag carries the top image to the click handler and to the render task.
		mImage.setTag(topImage);

		if (topImage != null) {
			int width = imageMaxWidth;
			// Keeps the image's aspect ratio at full width, capped at 45% of the display height.
			// Example: width 1080, rect 400x300 gives 810; on a 1920 px display the cap is 864, so
			// the height is 810.
			int height = (int)(width * 1F * topImage.getRect().height / topImage.getRect().width);
			Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			int px = (int)Math.min(height, outMetrics.heightPixels * 0.45F);
			mImage.setVisibility(View.VISIBLE);
			mImage.getLayoutParams().height = px;
			mImage.requestLayout();
		}

		// Resets the backdrop for scroll position 0 of the new article.
		setStatusBarAlpha(0);

		if (mImage.getTag() != null) {
			toolBarExtra.setVisibility(View.GONE);
			mImage.setVisibility(VISIBLE);
			// Captured on the UI thread so the task scales to the height chosen above.
			final int maxHeight = mImage.getLayoutParams().height;
			mTask2 = new AsyncTask<Void, Void, Void>() {

				private Bitmap bitmap;
				private Bitmap bitmapOriginal;

				@Override
				protected void onPostExecute(Void result) {
					if (!isCancelled()) {
						Image image = (Image) mImage.getTag();
						if (image.getCaption() != null) {
							mImageTitle.setVisibility(View.VISIBLE);
							mImageTitle.setText(image.getCaption().getText());
						}
						mImage.setScaleType(ImageView.ScaleType.MATRIX);
						Matrix matrix = new Matrix();
						if (bitmap != null) {
							// A bitmap smaller than the view on either side gets a scale based on
							// the view-to-bitmap ratio. A large enough one is drawn unscaled.
							if (bitmap.getWidth() >= imageMaxWidth && bitmap.getHeight() >= maxHeight) {
								matrix.preScale(1, 1);
							} else {
								// The two axes are scaled on their own to fill imageMaxWidth by
								// maxHeight, so the aspect ratio can change.
								matrix.preScale(imageMaxWidth * 1F / bitmap.getWidth(), maxHeight * 1F / bitmap.getHeight());
							}
							if (bitmapOriginal != null) {
								// The cache gets the decoded bitmap before any tint.
								mImageCache.put((Image) mImage.getTag(), bitmapOriginal);
							}
						}
						mImage.setImageMatrix(matrix);
						mImage.setImageBitmap(bitmap);
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					if (isCancelled()) {
						return null;
					}
					Image image = (Image) mImage.getTag();
					if (image != null) {
						int width = imageMaxWidth;
						// Renders at full width and aspect ratio, but the height is capped at
						// 2400. Example: width 1080 and rect 300x900 give 3240, so the height
						// becomes 2400 and the width 300 * 2400 / 900 = 800.
						int height = (int)(width * 1F * image.getRect().height / image.getRect().width);
						if (height > 2400){
							height = 2400;
							width = (int)(image.getRect().width * 1F * height / image.getRect().height);
						}

						File imageFile = ArticleUtils.createImageBySize(mPdfController, image, width, height);

						if (isCancelled()) {
							return null;
						}
						bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						bitmapOriginal = bitmap;
						try {
							if (bitmap != null) {
								boolean lowDensity = false;
								boolean hasCaption = image.getCaption() != null && !TextUtils.isEmpty(image.getCaption().getText());
								boolean applyTint = hasCaption;
								int tintColor = 0XFF000000;
								// When the decoded width is at least 4 times the rect width (for
								// example 800 against 200), the image is tinted with the palette's
								// dark vibrant color, with black as the default.
								if (bitmap.getWidth() * 1F / image.getRect().width >= 4F) {
									lowDensity = true;
								}
								if (lowDensity){
									applyTint = true;
									Palette palette = Palette.generate(bitmap);
									tintColor = palette.getDarkVibrantColor(tintColor);
								}
								if (!applyTint) {
									// Only a strip as tall as 100 dimension units at the top is
									// analysed; a light muted or light vibrant swatch there turns
									// the tint on.
									Palette palette = Palette.generate(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(bitmap.getHeight(), GlobalConfiguration.getDimensionSize(100)))); //only 100 tops
									Palette.Swatch swatch = palette.getLightMutedSwatch();
									if (swatch != null && (applyTint || swatch.getHsl()[2] >= 0.5F)) {
										applyTint = true;
									}
									swatch = palette.getLightVibrantSwatch();
									if (swatch != null && (applyTint || swatch.getHsl()[2] >= 0.5F)) {
										applyTint = true;
									}
								}

								if (applyTint){
									// Redraws the bitmap into an RGB_565 copy and paints the tint
									// color over it at alpha 50 of 255.
									Bitmap bmpWithBorder = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
									Canvas canvas = new Canvas(bmpWithBorder);
									Paint paint = new Paint();
									paint.setAntiAlias(true);
									canvas.drawBitmap(bitmap, 0, 0, paint);
									paint = new Paint();
									paint.setAntiAlias(true);
									paint.setColor(tintColor);
									paint.setAlpha(50);
									paint.setStyle(Paint.Style.FILL);
									canvas.drawPaint(paint);
									bitmap = bmpWithBorder;
								}
							}
						} catch (Throwable t) {
							// On failure the untinted bitmap, if decoded, is still shown.
							t.printStackTrace();
						}
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			if (Build.VERSION.SDK_INT >= 19) {
				// Without a top image, the toolbar spacer reserves 44 dimension units plus the
				// status bar height on API 19 and later.
				toolBarExtra.getLayoutParams().height = GlobalConfiguration.getDimensionSize(44) + getStatusBarHeight();
			}

			toolBarExtra.setVisibility(View.VISIBLE);
			mImage.setVisibility(GONE);
		}

		// The strip width is the maximum image width less 20 dimension units of margin on each
		// side.
		mArticleImages.loadImages(mArticle, mTopImage, mPdfController, imageMaxWidth - 2 * GlobalConfiguration.getDimensionSize(20));

		scrollView.requestLayout();
	}

	private int getStatusBarHeight() {
		return GlobalConfiguration.getStatusBarHeight();
	}

	@Override
	public void updateView() {
		// Requires an earlier showArticle; mArticle is read without a null check.
		showArticle(mArticle, mImageUrl, mTopImage);
	}

	private void onImageClick(Image image) {
		if (image != null) {
			// The gallery fills a full-screen dialog and is cleared when the dialog is dismissed.
			final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
			final ArticleGallery articleGallery = new ArticleGallery(getContext(), null);
			dialog.setContentView(articleGallery);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					articleGallery.clear();
				}
			});
			List<Image> images = mArticleImages.getImages();
			// The top image goes first unless the strip already contains it.
			if (mTopImage != null && !images.contains(mTopImage)) {
				images.add(0, mTopImage);
			}
			articleGallery.showImages(images, image, mImageCache, mPdfController);

			dialog.show();
		}
	}
}
