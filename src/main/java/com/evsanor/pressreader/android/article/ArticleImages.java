/*
 * Lays out an article's images, except the one passed as the top image, as a vertical stack of
 * rows. The public loadImages splits the images into portrait and landscape and packs them into
 * rows of one, two or three by fixed rules. addImages then builds an ImageView per image, sized
 * from its row and the given width. The private loadImages renders and decodes the bitmaps on one
 * pooled task, posting each to the main thread to set on the view tagged with that Image. Each
 * ImageInfo carries the render size chosen in addImages to the loader, and taps go to the Listener
 * with the tapped Image.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticleImages extends LinearLayout {

	private Listener mListener;
	/**
	 * Set by clear or on detach and never reset; the loader stops at its next check.
	 */
	private boolean mIsFinished;
	/**
	 * Rows in display order; replaced by each loadImages call and read by the background loader.
	 */
	private List<ImageGroup> imageGroup = new ArrayList<ImageGroup>();

	public ArticleImages(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	private boolean isFinished() {
		return mIsFinished ? true : ((Activity)getContext()).isFinishing();
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void clear() {
		mIsFinished = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		clear();
		
		super.onDetachedFromWindow();
	}

	/**
	 * Linear scan for the widest image (widthOnly) or the one with the largest width times height;
	 * on a tie the earlier one wins. Optionally removes it from the list; returns null for an
	 * empty list.
	 */
	private Image findLarge(List<Image> images, boolean remove, boolean widthOnly) {
		Image imageFounded = null;

		for (Image image : images) {
			if (widthOnly
				? imageFounded == null || imageFounded.getRect().width < image.getRect().width
				: imageFounded == null || imageFounded.getRect().width * imageFounded.getRect().height < image.getRect().width * image.getRect().height) {
				imageFounded = image;
			}
		}
		if (imageFounded != null && remove) {
			images.remove(imageFounded);
		}

		return imageFounded;
	}

	private List<Image> getAllImages(Article article) {
		List<Image> images = new ArrayList<Image>();
		for (Page page : article.getIssue().getPages()) {
			if (page.getArticles() != null) {
				for (Article a : page.getArticles()) {
					if (a != null && a.getImages() != null) {
						for (Image image : a.getImages()) {
							if (image.getRect() != null) {
								images.add(image);
							}
						}
					}
				}
			}
		}
		return images;
	}

	/**
	 * Drops null entries and images without a rect, since every later step reads the rect's
	 * dimensions.
	 */
	private List<Image> getImages(Article article) {
		List<Image> images = new ArrayList<Image>();
		if(article != null && article.getImages() != null) {
			for (Image image : article.getImages()) {
				if (image != null && image.getRect() != null) {
					images.add(image);
				}
			}
		}
		return images;
	}
	
	/**
	 * Flattens the rows in display order, which can differ from the article's order, e.g. in a
	 * three-image row the widest portrait sits in the middle.
	 */
	public List<Image> getImages() {
		List<Image> images = new ArrayList<Image>();
		for(ImageGroup group : imageGroup) {
			for(ImageInfo imageInfo : group.images) {
				images.add(imageInfo.image);
			}
		}
		return images;
	}
	
	/**
	 * Clears earlier views and rows first. An image whose height is at least its width counts as
	 * portrait.
	 */
	public void loadImages(Article article, Image topImage, PdfDocumentController pdfController, int width){
		removeAllViews();
		
		imageGroup = new ArrayList<ImageGroup>();
		
		List<Image> images = getImages(article);
		images.remove(topImage);

		if (images.isEmpty()) {
			return;
		}

		List<Image> imagePortrait = new ArrayList<Image>();
		List<Image> imageLandscape = new ArrayList<Image>();
		for (Image image : images) {
			if (image.getRect().height >= image.getRect().width) {
				imagePortrait.add(image);
			}
			else {
				imageLandscape.add(image);
			}
		}

		// Each pass builds one row. A single-image row takes the largest-area image, landscape
		// preferred, when one image is left, or when landscapes remain, more than two images
		// remain, a nonzero multiple of three rows exists and the last row holds several images.
		// For example nine landscapes give three pairs, then the largest remaining one alone, then
		// a final pair.
		while (!imagePortrait.isEmpty() || !imageLandscape.isEmpty()) {
			if (imagePortrait.size() + imageLandscape.size() <= 1 
					|| !imageLandscape.isEmpty() && imagePortrait.size() + imageLandscape.size() > 2 && imageGroup.size() % 3 == 0 && imageGroup.size() > 0 && imageGroup.get(imageGroup.size() - 1).images.size() > 1) {
				imageGroup.add(new ImageGroup(findLarge(!imageLandscape.isEmpty() ? imageLandscape : imagePortrait, true, false)));
				continue;
			}

			// With more than two left: three portraits if there are three, else two landscapes,
			// else a pair of what remains.
			if (imagePortrait.size() + imageLandscape.size() > 2) {
				if (imagePortrait.size() >= 3) {
					ImageGroup group = new ImageGroup();

					// The widest portrait goes in first; inserting the next at index 0 and another
					// at index 2 leaves it in the middle, e.g. [W] becomes [A, W] then [A, W, B].
					group.addImage(findLarge(imagePortrait, true, true));
					group.addImage(0, imagePortrait.remove(0));
					group.addImage(2, imagePortrait.remove(0));

					imageGroup.add(group);
				}
				else if(imageLandscape.size() >= 2){
					ImageGroup group = new ImageGroup();

					group.addImage(imageLandscape.remove(0));
					group.addImage(imageLandscape.remove(0));

					imageGroup.add(group);
				}
				else if(imagePortrait.size() + imageLandscape.size() > 1){
					ImageGroup group = new ImageGroup();
					
					if(!imageLandscape.isEmpty()) {
						group.addImage(imageLandscape.remove(0));
					}
					if(!imagePortrait.isEmpty()) {
						group.addImage(imagePortrait.remove(0));
					}
					if(group.images.size() < 2) {
						if(!imagePortrait.isEmpty()) {
							group.addImage(imagePortrait.remove(0));
						}
					}
					imageGroup.add(group);
				}
			}
			else {
				// Exactly two remain: one of each takes landscape first; otherwise the loop fills
				// the pair from portraits, then landscapes.
				ImageGroup group = new ImageGroup();
				if (imageLandscape.size() > 0 && imagePortrait.size() > 0) {
					group.addImage(imageLandscape.remove(0));
					group.addImage(imagePortrait.remove(0));
				}

				for (int i = 0; i < 2 && group.images.size() < 2; i++) {
					if (!imagePortrait.isEmpty()) {
						group.addImage(imagePortrait.remove(0));
					}
					else if (!imageLandscape.isEmpty()) {
						group.addImage(imageLandscape.remove(0));
					}
				}

				imageGroup.add(group);
			}
		}

		addImages(width);
		
		loadImages(pdfController);
	}

	private void addImages(int width) {
		for (int i = 0; i < imageGroup.size(); i++) {
			final ImageGroup group = imageGroup.get(i);
			LinearLayout linearLayout = new LinearLayout(getContext(), null);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			addView(linearLayout);

			for (int j = 0; j < group.images.size(); j++) {
				ImageView imageView = new ImageView(getContext(), null);
				ImageInfo imageInfo = group.images.get(j);
				Image image = imageInfo.image;
				imageView.setTag(image);
				int padding = GlobalConfiguration.getDimensionSize(5);
				int viewHeight = GlobalConfiguration.getDimensionSize(103);
				// Cells share the width minus the gaps: width 1000, padding 10 and two images give
				// 495 each. In a three-image row the middle cell gains twice the offset each side
				// cell loses, so the row keeps its total width.
				int viewWidth = (width - (group.images.size() - 1) * padding) / group.images.size();

				if (group.images.size() == 3) {
					if (j == 1) {
						viewWidth += GlobalConfiguration.getDimensionSize(10) * 2;
					}
					else {
						viewWidth -= GlobalConfiguration.getDimensionSize(10);
					}
				}
				// A lone image spans the full width at its own aspect height instead of the fixed
				// cell height.
				if(group.images.size() == 1) {
					viewWidth = width;
					viewHeight = (int) (1.0f * viewWidth * image.getRect().height / image.getRect().width);
				}

				// Fits the render to the cell width by aspect ratio; if that comes out shorter
				// than the cell, it is grown to the cell height instead so the render is tall
				// enough for the cell. These sizes are what the loader renders at.
				imageInfo.width = viewWidth;
				imageInfo.height = (int) (1.0f * imageInfo.width * image.getRect().height / image.getRect().width);
				if (imageInfo.height < viewHeight) {
					imageInfo.height = viewHeight;
					imageInfo.width = (int) (1.0f * imageInfo.height * image.getRect().width / image.getRect().height);
				}

				
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				Matrix matrix = new Matrix();
				
				// Scales only when the render ended smaller than the cell on some side; otherwise
				// the bitmap is drawn at its rendered size.
				if (imageInfo.width < viewWidth || imageInfo.height < viewHeight) {
					matrix.preScale(1.0f * imageInfo.width / viewWidth, 1.0f * imageInfo.height / viewHeight);
				} else {
					matrix.preScale(1f, 1f);
				} 
				imageView.setImageMatrix(matrix);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(viewWidth, viewHeight);
				if (j > 0) {
					param.leftMargin = padding;
				}
				param.topMargin = padding;
				linearLayout.addView(imageView, param);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onImageClick((Image) v.getTag());
						}
					}
				});
			}
		}
	}

	/**
	 * One task renders the images in row order, one at a time. The finished check after each
	 * decode ends the whole task, and each posted update checks again before setting the bitmap; a
	 * failed decode skips only that image.
	 */
	private void loadImages(final PdfDocumentController pdfController) {
		if (!imageGroup.isEmpty()) {
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ArticleImagesThumbnails") {
				@Override
				public void run() {
					for (int i = 0; i < imageGroup.size(); i++) {
						ImageGroup group = imageGroup.get(i);
						for (int j = 0; j < group.images.size(); j++) {
							ImageInfo imageInfo = group.images.get(j);
							final Image image = imageInfo.image;
							File file = ArticleUtils.createImageBySize(pdfController, image, imageInfo.width, imageInfo.height);
							final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

							if(ArticleImages.this.isFinished()) {
								return;
							}
							if (bitmap != null) {
								HandlerHolder.getHandler().post(new Runnable() {
									@Override
									public void run() {
										if(ArticleImages.this.isFinished()) {
											return;
										}
										
										ImageView imageView = (ImageView) findViewWithTag(image);
										if (imageView != null) {
											imageView.setImageBitmap(bitmap);
										}
									}
								});
							}
						}
					}
				}
			});
		}
	}

	/**
	 * One row of images, left to right.
	 */
	private static class ImageGroup {
		public List<ImageInfo> images = new ArrayList<ImageInfo>();

		public ImageGroup() {}

		public ImageGroup(Image image) {
			images.add(new ImageInfo(image));
		}

		public void addImage(int index, Image image) {
			images.add(index, new ImageInfo(image));
		}

		public void addImage(Image image) {
			images.add(new ImageInfo(image));
		}

	}

	/**
	 * An image with the pixel size addImages chose for it, used as its render size.
	 */
	public static class ImageInfo {
		public int width;
		public int height;
		public Image image;

		public ImageInfo(Image image) {
			this.image = image;
		}
	}

	/**
	 * Receives the Image of a tapped thumbnail.
	 */
	public static interface Listener {
		void onImageClick(Image image);
	}


}
