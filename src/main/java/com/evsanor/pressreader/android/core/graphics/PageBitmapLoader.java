/*
 * Turns page images stored as zip entries into Bitmaps and builds scaled page thumbnails.
 * loadPurgeableBitmaps and loadBitmap(File, String) open the archive and pass each entry to the
 * private loadBitmap. That method decodes the entry directly, or decrypts it into memory first
 * when Util.retrievePassword finds a password for the archive. loadThumbnailBitmap tries a cached
 * thumbnail file, then a PDF render, then the zip background with its foreground drawn on top, and
 * writes a fresh result back to the cache file. Most failures are caught and give null instead of
 * an exception.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.cipher.BufferedRC4InputStream;
import com.evsanor.pressreader.android.core.utils.cipher.Util;

import ep.odyssey.PdfDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PageBitmapLoader
{
	private static final int BUFFER_SIZE = 64 * 1024;
	/**
	 * Set once by the static block and used as the decode config for every png entry, both
	 * backgrounds and foregrounds.
	 */
	private static Bitmap.Config PREFFERED_CONFIG_PNG;

	static
	{
		// Only SDK levels 11 and 12 get ARGB_4444; all other levels get RGB_565.
		if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 13)
		{
			PREFFERED_CONFIG_PNG = Bitmap.Config.ARGB_4444;
		}
		else
		{
			PREFFERED_CONFIG_PNG = Bitmap.Config.RGB_565;
		}
	}

	/**
	 * Returns {background, foreground}. The method returns null when no background entry matches.
	 * It returns an array of two nulls when the file is missing or decoding throws. The finally
	 * block still closes the zip after the early return.
	 */
	public static Bitmap[] loadPurgeableBitmaps(File pageZip, int pageNum, boolean mutable)
	{
		Bitmap[] bitmaps = new Bitmap[2];

		if (pageZip != null && pageZip.exists())
		{
			ZipFile pages = null;
			try
			{
				pages = new ZipFile(pageZip);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// One Options object serves both decodes, so inMutable applies to the background
				// and the foreground.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inMutable = mutable;

				// Names are tried in order; for pageNum 3 that is "p3.jpg", then "p3.png", then
				// "p3_bg.jpg".
				ZipEntry bgEntry = pages.getEntry("p" + pageNum + ".jpg");
				if (bgEntry == null) // retry for page backgrounds stored in png format
				{
					bgEntry = pages.getEntry("p" + pageNum + ".png");
					if (bgEntry == null) // retry for page backgrounds without foregrounds
					{
						bgEntry = pages.getEntry("p" + pageNum + "_bg.jpg");
						if (bgEntry == null)
						{
							return null;
						}
					}
					else
					{
						options.inPreferredConfig = PREFFERED_CONFIG_PNG;
					}
				}
				bitmaps[0] = loadBitmap(pages, bgEntry, options);

				ZipEntry fgEntry = pages.getEntry("p" + pageNum + "_fg.png");
				if (fgEntry != null)
				{
					// The foreground always decodes with the png config, even after a jpg
					// background was decoded as RGB_565.
					options.inPreferredConfig = PREFFERED_CONFIG_PNG;
					bitmaps[1] = loadBitmap(pages, fgEntry, options);
				}
				else
				{
					bitmaps[1] = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (Error e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (pages != null)
				{
					try
					{
						pages.close();
					}
					catch (IOException e)
					{}
				}
			}
		}

		return bitmaps;
	}

	/**
	 * Decodes one named entry as RGB_565; gives null when the entry is absent or anything fails.
	 */
	public static Bitmap loadBitmap(File pageZip, String entryName)
	{
		Bitmap bitmap = null;

		ZipFile pages = null;
		try
		{
			pages = new ZipFile(pageZip);

			ZipEntry bgEntry = pages.getEntry(entryName);
			if (bgEntry != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				bitmap = loadBitmap(pages, bgEntry, options);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (pages != null)
			{
				try
				{
					pages.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return bitmap;
	}

	private static Bitmap loadBitmap(ZipFile pages, ZipEntry entry, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;

		ByteArrayOutputStream contentDestination = null;
		BufferedInputStream bis = null;

		try
		{
			// A non-null password selects the RC4-decrypting branch; otherwise the entry stream is
			// decoded as it is read.
			byte[] password = Util.retrievePassword(pages);
			if (password == null)
			{
				bis = new BufferedInputStream(pages.getInputStream(entry), BUFFER_SIZE);
				bitmap = BitmapFactory.decodeStream(bis, null, options);
			}
			else
			{
				// encrypted entries are read fully into memory before decoding
				bis = new BufferedRC4InputStream(pages.getInputStream(entry), BUFFER_SIZE, password);

				// The copy buffer is 8 KB (64 KB / 8), and the output stream starts at that size
				// and grows as needed.
				byte[] buffer = new byte[BUFFER_SIZE / 8];
				contentDestination = new ByteArrayOutputStream(buffer.length);

				int read = 0;
				// The loop stops on end of stream (-1) and also on a zero-length read.
				while ((read = bis.read(buffer)) > 0)
				{
					contentDestination.write(buffer, 0, read);
				}

				byte[] bitmapData = contentDestination.toByteArray();
				bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, contentDestination.size(), options);
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (contentDestination != null)
			{
				try
				{
					contentDestination.close();
				}
				catch (IOException e)
				{
				}
			}

			if (bis != null)
			{
				try
				{
					bis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return bitmap;
	}

	/**
	 * Fills outWidth/outHeight without decoding anything, because inJustDecodeBounds is set. Both
	 * sizes pass through unchanged when both are positive or the item has no layout. Otherwise the
	 * page rect is scaled to keep its aspect ratio. Example: rect 1000x1500, width 200, height 0
	 * gives outHeight 1500*200/1000 = 300.
	 */
	public static BitmapFactory.Options getThumbnailBitmapSize(MyLibraryItem mItem, int pageNum, int width, int height)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		
		if (width > 0 && height > 0 || mItem.getLayout() == null)
		{
			opts.outWidth = width;
			opts.outHeight = height;
		}
		else
		{
			Page p = mItem.getLayout().getPage(pageNum);
			if (p != null)
			{
				opts.outWidth = p.getRect().width;
				opts.outHeight = p.getRect().height;
				if (height <= 0)
				{
					opts.outHeight = opts.outHeight * width / opts.outWidth;
					opts.outWidth = width;
				}
				else if (width <= 0)
				{
					opts.outWidth = opts.outWidth * height / opts.outHeight;
					opts.outHeight = height;
				}
			}
		}
		
		return opts;
	}
	
	/**
	 * Returns null at once when both width and height are non-positive. A non-positive side is
	 * derived from the page's aspect ratio.
	 */
	public static Bitmap loadThumbnailBitmap(File cachedThumbnailFile, MyLibraryItem mItem, int position, ZipFile pages, int width, int height, ThumbnailParams params)
	{
		Bitmap bitmap = null;

		if (width > 0 || height > 0)
		{
			// An empty cache file counts as absent.
			boolean isCachedThumbnailFileExists = cachedThumbnailFile.exists() && cachedThumbnailFile.length() > 0;
			if (isCachedThumbnailFileExists && params.useCache)
			{
				// When a cached file exists and no bitmap is wanted, the call ends without
				// decoding or rebuilding anything.
				if (!params.load)
				{
					return null;
				}
				try
				{
					bitmap = BitmapFactory.decodeFile(cachedThumbnailFile.getAbsolutePath());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				if (bitmap != null)
				{
					return bitmap;
				}
				else
				{
					// A cache file that fails to decode is deleted so the steps below rebuild it.
					if (isCachedThumbnailFileExists)
					{
						cachedThumbnailFile.delete();
					}
				}
			}

			if (params.pdfDocument != null)
			{
				// -1 (0xFFFFFFFF) is passed when the item's color is not positive. Otherwise,
				// 0x00FF8800 becomes 0xFFFF8800.
				int backgroundColor = -1;
				if (mItem.getBackgroundColor() > 0)
				{
					// add an opaque alpha component to the RGB color
					backgroundColor = mItem.getBackgroundColor() + 0xFF000000;
				}

				int actualWidth = width;
				int actualHeight = height;

				// Example: width 200 on a 600x800 PDF page gives actualHeight (int)(200*800/600) =
				// 266.
				if (height <= 0)
				{
					actualHeight = (int)(actualWidth * params.pdfDocument.getPageHeight(position) * 1.0f / params.pdfDocument.getPageWidth(position));
				}
				else if (width <= 0)
				{
					actualWidth = (int)(actualHeight * params.pdfDocument.getPageWidth(position) * 1.0f / params.pdfDocument.getPageHeight(position));
				}

				if (actualWidth > 0 && actualHeight > 0)
				{
					try
					{
						bitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
						// These ratios go to the renderer and, for the width, to every Expunge
						// drawn on top.
						float widthRatio = bitmap.getWidth() / params.pdfDocument.getPageWidth(position);
						float heightRatio = bitmap.getHeight() / params.pdfDocument.getPageHeight(position);
						// A failed render recycles the bitmap and leaves it null, so the zip
						// fallback below runs.
						if (!params.pdfDocument.renderPageToBitmapWithBackground(bitmap, position, widthRatio, heightRatio, backgroundColor))
						{
							bitmap.recycle();
							bitmap = null;
						}
						else if (mItem.getLayout() != null && bitmap != null)
						{
							List<Expunge> expunges = mItem.getLayout().getPage(position).getExpunges();
							if (expunges != null && !expunges.isEmpty())
							{
								Canvas c = new Canvas(bitmap);
								
								for (Expunge e : expunges)
								{
									e.draw(c, 0, 0, widthRatio);
								}
							}
						}
					}
					catch (OutOfMemoryError e)
					{
						bitmap = null;
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// A zero computed size ends the call without trying the zip pages.
					return null;
				}
			}

			// Set when the native scaler has already written the cache file, so the JPEG write
			// further down is skipped.
			boolean exists = false;
			if (bitmap == null && pages != null)
			{
				Bitmap scaled = null;
				ZipEntry resizedFileEntry = null;
				InputStream resizedFileInput = null;
				// Decoding uses the caller's options; by default that is RGB_565 at inSampleSize
				// 2.
				BitmapFactory.Options opts = params.options;

				// The old cache file is removed first, so the exists() check after native scaling
				// only sees freshly written output.
				cachedThumbnailFile.delete();
				try
				{
					ZipEntry bgEntry = pages.getEntry("p" + position + ".jpg");
					if (bgEntry == null) // retry for page backgrounds stored in png format
					{
						bgEntry = pages.getEntry("p" + position + ".png");
						if (bgEntry == null) // retry for page backgrounds without foregrounds
						{
							bgEntry = pages.getEntry("p" + position + "_bg.jpg");
							if (bgEntry == null)
							{
								return null;
							}
						}
					}

					resizedFileInput = pages.getInputStream(bgEntry);
					Bitmap originalBitmap = BitmapFactory.decodeStream(resizedFileInput, null, opts);
					resizedFileInput.close();
					resizedFileInput = null;

					if (originalBitmap != null)
					{
						// Canvas needs a mutable bitmap, so an immutable decode is copied as
						// mutable RGB_565 and the original recycled.
						if (originalBitmap.isMutable())
						{
							bitmap = originalBitmap;
						}
						else
						{
							bitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
							originalBitmap.recycle();
						}
						
						resizedFileEntry = pages.getEntry("p" + position + "_fg.png");
						if (resizedFileEntry != null)
						{
							Canvas c = new Canvas(bitmap);
							resizedFileInput = pages.getInputStream(resizedFileEntry);
							Bitmap tmp = BitmapFactory.decodeStream(resizedFileInput, null, opts);
							resizedFileInput.close();
							resizedFileInput = null;
							// The foreground is drawn at the origin and decoded with the same
							// options, so it shares the background's sample size.
							c.drawBitmap(tmp, 0, 0, null);
							tmp.recycle();
						}
						
						// The composited image becomes the source for scaling; bitmap is cleared
						// so only the scaled result is returned.
						originalBitmap = bitmap;
						bitmap = null;
						if (height <= 0)
						{
							// Example: width 150 over a 600x900 image gives height 150*900/600 =
							// 225.
							height = width * originalBitmap.getHeight() / originalBitmap.getWidth();
						}
						else if (width <= 0)
						{
							width = height * originalBitmap.getWidth() / originalBitmap.getHeight();
						}

						if (params.useHighQualityScale && ImageResize.IS_SUPPORTED)
						{
							// The native path writes the scaled JPEG straight into the cache file;
							// it is decoded back only when load is set.
							highQualityScaleNative(originalBitmap, width, height, cachedThumbnailFile);
							exists = cachedThumbnailFile.exists();
							if (exists && params.load)
							{
								scaled = BitmapFactory.decodeFile(cachedThumbnailFile.getAbsolutePath());
							}
						}

						// Java scaling runs whenever no bitmap was read back, including after a
						// successful native write with load false.
						if (scaled == null)
						{
							scaled = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
						}
						
						originalBitmap.recycle();
					}
					// If the background failed to decode, scaled is still null and so is the
					// result.
					bitmap = scaled;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (resizedFileInput != null)
					{
						try
						{
							resizedFileInput.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}

			// useCache is a final true field, so this branch always runs.
			if (params.useCache)
			{
				if (!exists && bitmap != null)
				{
					OutputStream ostream = null;
					try
					{
						ostream = new FileOutputStream(cachedThumbnailFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (ostream != null)
						{
							try
							{
								ostream.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
			}

			// With load false the caller only wants the cache file written, so the bitmap is
			// recycled and null returned.
			if (!params.load)
			{
				if (bitmap != null)
				{
					bitmap.recycle();
				}
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Writes the bitmap to a temporary JPEG named by the current time in milliseconds and has
	 * ImageResize scale that file into outDiskFile. The temporary file is deleted in every case.
	 */
	public static void highQualityScaleNative(Bitmap originalBitmap, int reqWidth, int reqHeight, File outDiskFile)
	{
		File tempFile = new File(DataStorageHelper.getCacheDir("temp"), System.currentTimeMillis() + ".jpg");
		OutputStream ostream = null;
		try
		{
			try
			{
				ostream = new FileOutputStream(tempFile);
				originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				if (ostream != null)
				{
					try
					{
						ostream.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			// If compression failed before the file was created, resizing is skipped.
			if (tempFile.exists())
			{
				// Locking on the class lets only one thread run a native resize at a time.
				synchronized (ImageResize.class)
				{
					ImageResize ir = new ImageResize();
					ir.resize(tempFile.getAbsolutePath(), outDiskFile.getAbsolutePath(), reqWidth, reqHeight);
				}
			}
		}
		finally
		{
			tempFile.delete();
		}
	}
	
	private PageBitmapLoader()
	{
	}

	/**
	 * Default options decode RGB_565 at inSampleSize 2, halving each side of the zip images.
	 */
	public static class ThumbnailParams
	{
		public final boolean useCache = true;
		public boolean load;
		public BitmapFactory.Options options = new BitmapFactory.Options();
		public boolean useHighQualityScale;
		public PdfDocument pdfDocument;

		public ThumbnailParams()
		{
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 2;
		}
	}
}
