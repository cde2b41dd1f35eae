/*
 * Static helpers turn a layout Article into clipboard text or a JSON description, and render
 * article image regions into cached JPEG files. The clipboard methods build plain text and pick
 * the clipboard API by SDK level. articleToJSON gathers text blocks across the linked-article
 * chain and builds image entries whose URLs carry the query made by formatUrl. loadImage parses
 * such a URL and either produces a page thumbnail or calls createImage. createImage cuts the
 * region out of a PDF render, a zoom background or the zipped page images, and caches it under a
 * name keyed by issue, article, region and scale.
 */
package com.evsanor.pressreader.android.core.utils;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;

import ep.odyssey.PdfDocumentController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and uses GApp.sInstance as the Context for resources, system services and
 * toasts.
 */
public class ArticleUtils {

	public static void copyClipDataArticle(Article article)
	{
		StringBuilder text = new StringBuilder();

		String headline = "";
		if(article.getTitle() != null && article.getTitle().getText() != null)
		{
			headline = article.getTitle().getText();
			text.append(headline);
			text.append("\n");
		}

		if (article.getByline() != null) {
			text.append(article.getByline().getText());
			text.append("\n");
		}
		if (article.getCopyright() != null) {
			text.append(article.getCopyright().getText());
			text.append("\n");
		}
		// The issue is read without a null check, so the article must belong to an issue.
		text.append(article.getIssue().getTitle());
		text.append("\n");
		// The pattern gives the day without a leading zero, the full month name in the default
		// locale and a four-digit year.
		SimpleDateFormat fmt = new SimpleDateFormat("d MMMM yyyy");
		text.append(fmt.format(article.getIssue().getDate()));
		text.append("\n");
		text.append("\n");
		if(article.getAnnotation() != null)
		{
			text.append(article.getAnnotation().getText());
			// The annotation ends with ". " and no newline, so the first body line continues on
			// the same line.
			text.append(". ");
		}

		// If the body lines fail to load, only the body is left out; the header and footer are
		// still copied.
		try {
			String[] lines = article.getTextLines(true, false).toArray(new String[0]);
			for (String str : lines) {
				text.append(str).append("\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}


		text.append("\n\n").append(GApp.sInstance.getFooter(GApp.sInstance.getString(R.string.copyright_send_by_article), GApp.sInstance.getString(R.string.copyright_receipt_article)));

		// Above API 10 the content ClipboardManager with a labelled ClipData is used; older
		// devices get the text ClipboardManager, which accepts only plain text.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(headline, text.toString());
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text.toString());
		}

		Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A JSONException stops the remaining puts, but the partly filled object is still returned
	 * rather than null.
	 */
	public static JSONObject articleToJSON(Article article, String imageUrl)
	{
		Issue issue = article.getIssue();

		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("Uid", article.getArticleUID());
			jsonObject.put("Id", article.getLongArticleId());
			jsonObject.put("ArticleId", article.getBaseArticle().getLongArticleId());

			if (article.getByline() != null) {
				jsonObject.put("Byline", article.getByline().getText());
			}

			if (article.getSubtitle() != null) {
				jsonObject.put("Subtitle", article.getSubtitle().getText());
			}

			if (article.getCopyright() != null) {
				jsonObject.put("Copyright", article.getCopyright().getText());
			}

			if (article.getAnnotation() != null) {
				jsonObject.put("Annotation", article.getAnnotation().getText());
			}

			jsonObject.put("Rate", article.getRate());
			jsonObject.put("PostsCount", article.getCommentsCount());
			jsonObject.put("LikeItVotes", article.getVoteLikeCount());
			jsonObject.put("HateItVotes", article.getVoteHateCount());

			jsonObject.put("BookmarkId", article.getBookmarkId());
			jsonObject.put("Page", article.getPage().getNumber());
			jsonObject.put("Language", issue.getLanguageCode());
			// Language and OriginalLanguage both take the issue's language code.
			jsonObject.put("OriginalLanguage", issue.getLanguageCode());
			jsonObject.put("isDetailed", 1);

			JSONObject issueObject = new JSONObject();

			issueObject.put("Id", article.getIssue().getId());
			// The radio flag is written as the integer 1 or 0, not as a JSON boolean.
			issueObject.put("isRadioAvailable", article.getIssue().getMyLibraryItem().isRadioSupported() ? 1 : 0);
			issueObject.put("mid", article.getIssue().getMyLibraryItem().getMessageId());
			issueObject.put("Title", article.getIssue().getTitle());

			jsonObject.put("Issue", issueObject);

			// Title is always present; it holds an empty string when the title text is null.
			if(article.getTitle().getText() != null)
			{
				jsonObject.put("Title", article.getTitle().getText());
			}
			else
			{
				jsonObject.put("Title", "");
			}

			// blockIndex counts lines across the whole linked chain, startBlockIdx records where
			// this article's lines begin, and position sums the character lengths of this
			// article's lines. Example: if the chain holds article A with 2 lines, then this
			// article with lines of lengths 4, 5 and 6, startBlockIdx is 2 and position is 15.
			int blockIndex = 0;
			int position = 0;
			int startBlockIdx = 0;
			JSONArray blocksArray = new JSONArray();

			for (Article a : article.buildLinkedArticlesList(true)) {

				// The == 0 guard keeps the first match. If this article is first in the chain, the
				// index correctly stays 0.
				if (a.getLongArticleId().equals(article.getLongArticleId()) && startBlockIdx == 0) {
					startBlockIdx = blockIndex;
				}
				try {

					// An IOException skips only that article's lines; the other chain members
					// still contribute blocks and indices.
					String[] lines = a.getTextLines(false, true).toArray(new String[0]);
					for (String line : lines) {
						blocksArray.put(line);

						if (a.getLongArticleId().equals(article.getLongArticleId())) {
							position += line.length();
						}
						blockIndex++;
					}
				}
				catch (IOException e){
					e.printStackTrace();
				}
			}

			if(GApp.sInstance.getAppConfiguration().isSmartEdition())
			{
				blocksArray.put(String.format(GApp.sInstance.getResources().getString(R.string.rss_copyright), Calendar.getInstance().get(Calendar.YEAR)));
			}

			jsonObject.put("Blocks", blocksArray);

			// Totals below 10 characters are reported as 0. For example, 7 becomes 0 and 10 stays
			// 10.
			if (position < 10)
			{
				position = 0;
			}

            jsonObject.put("CurrentTextLength", position);
            jsonObject.put("StartBlockIdx", startBlockIdx);

            // The continuation fields are written only when the whole link, article and page chain
            // is present.
            if (article.getArticleLinkFrom() != null &&
                    article.getArticleLinkFrom().getArticle() != null &&
                    article.getArticleLinkFrom().getArticle().getPage() != null) {
                Page page = article.getArticleLinkFrom().getArticle().getPage();
                jsonObject.put("ContinuedFromPage", page.getNumber());
                jsonObject.put("ContinuedFromPageName", page.getName());
            }

			// The service's thumbnail URL is looked up only when no imageUrl is given, and only
			// its first entry is used.
			String baseUrl = null;
			if(TextUtils.isEmpty(imageUrl)) {
				List<String> list = PRRequests.getThumbnailUrls(ServiceManager.getByName(issue.getMyLibraryItem().getServiceName()));
				baseUrl = list != null && !list.isEmpty() ? list.get(0) : null;
			}

			JSONArray imagesArray = new JSONArray();
			List<Image> images = article.getImages();
			// Images without a rect are skipped. If no URL can be built because the network is
			// down, offline mode is on or baseUrl is empty, the image is skipped as well.
			if(images != null && images.size() > 0) {
				for (int i = 0; i < images.size(); i++) {
					Image image = images.get(i);
					if(image.getRect() != null) {
						JSONObject imageObject = new JSONObject();

						if(!TextUtils.isEmpty(imageUrl)) {
							// The query comes from formatUrl, so loadImage can later read artId
							// and regid back out of this URL.
							imageObject.put("Url", imageUrl + "?" + formatUrl(image));
						}
						else
						{
							if(NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getAppConfiguration().isOfflineMode() && !TextUtils.isEmpty(baseUrl)) {
								imageObject.put("Url", String.format("%s?regionguid=%s&file=%s", baseUrl, image.getRegionGuid(), issue.getMyLibraryItem().getIssueId()));
							}
							else
							{
								continue;
							}
						}

						// Id is the 1-based position in the article's full image list, so skipped
						// images leave gaps. If the second image has no rect, the Ids are 1 and 3.
						imageObject.put("Id", (i + 1));
						imageObject.put("Width", image.getRect().width);
						imageObject.put("Height", image.getRect().height);
						imageObject.put("Text", image.getCaption() != null ? image.getCaption().getText() : "");
						imageObject.put("Byline", image.getByline() != null ? image.getByline().getText() : "");
						imagesArray.put(imageObject);
					}
				}
			}
			jsonObject.put("Images", imagesArray);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Puts the given text into the Android clipboard, with a copyright footer appended, and shows a confirmation toast.
	 * @param articleText text to copy
	 */
	public static void copyClipData(String articleText) {

		// The footer is separated by a blank line. Unlike copyClipDataArticle, the clip label is
		// the "copied to clipboard" string, not a headline.
		articleText+="\n\n";
		articleText += GApp.sInstance.getFooter(GApp.sInstance.getString(R.string.copyright_send_by_article), GApp.sInstance.getString(R.string.copyright_receipt_article));

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(GApp.sInstance.getString(R.string.copied_to_clipboard), articleText);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(articleText);
		}

		Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	/**
	 * articleId is put into the parameter string unchanged, and the helper's response is returned
	 * directly.
	 */
	public static JsonElement requestArticleInfo(Service service, String articleId){
		JsonRequestHelper helper = new JsonRequestHelper("articles/GetArticleInfo");
		helper.setRequestParams("articleid=" + articleId);
		return helper.sendRequest(service);
	}

    /**
     * Rendering happens only through a PDF-backed document; there is no zip fallback. The returned
     * File may not exist, so callers must check it themselves.
     */
    public static File createImageBySize(PdfDocumentController pdfDocument, Image image, int width, int height){
        File cacheFile = null;
        if (image != null && image.getRect() != null) {
            final Article article = image.getArticle();
            final Page page = image.getPage();

            final File rootFolder = article.getIssue().getMyLibraryItem().getCacheDir("article_html_image/");
            // Width and height are part of the cache name, so each requested size is cached
            // separately.
            cacheFile = new File(rootFolder, String.format(Locale.US, "%s_%s_%s_w%sh%s",
                    page.getIssue().getId(), article.getLongArticleId(), image.getRegionGuid(), width, height));
            if (!cacheFile.exists()) {

                // Two layout units are trimmed from each side of the region. scale = width /
                // (rectWidth - 4). Example: rect width 204 and width 400 give scale 2.0, a scaled
                // slice origin of ((x+2)*2, (y+2)*2) clamped at 0, and a slice size of 200 in
                // unscaled units.
                final float padding = 2;

                try {
                    if(pdfDocument != null && GApp.sInstance.isPDFSupported() && image.getPage().getIssue().getMyLibraryItem().hasPdf()) {
                        final float scale = (width+0f) / (image.getRect().width-padding*2);
                        Bitmap imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        boolean res = pdfDocument.getDocument().renderPageSliceToBitmap(imageBitmap, image.getPage().getNumber(),
                                Math.max(0, (int)((image.getRect().x + padding) * scale)),
                                Math.max(0, (int)((image.getRect().y + padding) * scale)),
                                (int)(image.getRect().width - 2 * padding), (int)(image.getRect().height - 2 * padding),
                                scale, scale);
                        if (res) {
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            try {
                                // JPEG quality is 80. The bitmap is recycled once written, and the
                                // stream is closed in finally even if compression throws.
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                imageBitmap.recycle();
                            } finally {
                                fos.close();
                            }
                            if (cacheFile.exists() && cacheFile.length() > 0) {
                            }

                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheFile;
    }

	/**
	 * Only scale 400 takes the high-resolution paths. Any other value is cached and cut as 100.
	 * For example, scale 200 produces a name ending in _100 and is read from the zipped page
	 * images.
	 */
	public static File createImage(PdfDocumentController pdfDocument, Image image, int scale){

		File cacheFile = null;
		if (image != null && image.getRect() != null) {
			final Article article = image.getArticle();
			final Page page = image.getPage();

			final File rootFolder = article.getIssue().getMyLibraryItem().getCacheDir("article_html_image/");
			cacheFile = new File(rootFolder, String.format(Locale.US, "%s_%s_%s_%s", page.getIssue().getId(), article.getLongArticleId(), image.getRegionGuid(), scale == 400 ? 400 : 100));
			if (!cacheFile.exists()) {
				try {
					int pageNumber = image.getPage().getNumber();
					Bitmap bitmap = null;
					if (scale == 400) {
						if(pdfDocument != null && GApp.sInstance.isPDFSupported() && image.getPage().getIssue().getMyLibraryItem().hasPdf()){

							// The bitmap is four times the rect size in each dimension, so a
							// 150x100 region becomes 600x400 pixels.
							final float scaleMax = 4;
							bitmap = Bitmap.createBitmap((int) (image.getRect().width * scaleMax), (int) (image.getRect().height * scaleMax), Bitmap.Config.RGB_565);
							boolean res = pdfDocument.getDocument().renderPageSliceToBitmap(bitmap,
									pageNumber, Math.max(0, (int)((image.getRect().x) * scaleMax)),
									Math.max(0, (int)((image.getRect().y) * scaleMax)), image.getRect().width,
									image.getRect().height, scaleMax, scaleMax);
							// When the render fails, the path is returned without a file behind
							// it.
							if(!res)
							{
								return cacheFile;
							}

							FileOutputStream fos = new FileOutputStream(cacheFile);
							try {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								bitmap.recycle();
							} finally {
								fos.close();
							}
							// Only a non-empty written file returns early from this branch.
							if(cacheFile.exists() && cacheFile.length() > 0)
							{
								return cacheFile;
							}

						}
						else if (article.getIssue().getMyLibraryItem().getZoomsFile().exists()) {
							bitmap = PageBitmapLoader.loadBitmap(article.getIssue().getMyLibraryItem().getZoomsFile(), "p" + pageNumber + "_bg.jpg");
						}
					}

					if (bitmap == null){
						// This fallback tries p<N>.jpg, then p<N>.png, then p<N>_bg.jpg, using the
						// first entry that exists.
						ZipFile zipFile = new ZipFile(article.getIssue().getMyLibraryItem().getPagesFile());
						ZipEntry zipEntry = zipFile.getEntry("p" + pageNumber + ".jpg");
						if (zipEntry == null) {
							zipEntry = zipFile.getEntry("p" + pageNumber + ".png");
							if (zipEntry == null) {
								zipEntry = zipFile.getEntry("p" + pageNumber + "_bg.jpg");
							}
						}
						BufferedInputStream bis_bg = null;
						BufferedInputStream bis_fg = null;
						Canvas c = null;

						try {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							// A mutable decode from API 11 onward lets the foreground be drawn
							// straight onto the background without copying it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								opt.inMutable = true;
							}

							bis_bg = new BufferedInputStream(zipFile.getInputStream(zipEntry));
							bitmap = BitmapFactory.decodeStream(bis_bg, null, opt);

							// draw the foreground layer over the background, if the page has one
							zipEntry = zipFile.getEntry("p" + pageNumber + "_fg.png");
							if (zipEntry != null) {
								// A Canvas needs a mutable bitmap, so an immutable decode is
								// copied to a mutable RGB_565 bitmap and the original is recycled.
								if(!bitmap.isMutable())
								{
									Bitmap old = bitmap;
									bitmap = old.copy(Bitmap.Config.RGB_565, true);
									old.recycle();
								}

								try {
									bis_fg = new BufferedInputStream(zipFile.getInputStream(zipEntry));
									c = new Canvas(bitmap);
									c.drawBitmap(BitmapFactory.decodeStream(bis_fg), 0, 0, null);
								} catch (Exception e) {
									e.printStackTrace();
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								} finally {
									if (bis_fg != null) {
										try {
											bis_fg.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						} finally {
							// The background stream and the zip file are closed here even if
							// decoding throws, so the archive is not left open.
							if (bis_bg != null) {
								try {
									bis_bg.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (zipFile != null) {
								try {
									zipFile.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// k maps page layout units to pixels of the decoded bitmap. Example: a
					// 1200-pixel-wide bitmap for a page 600 units wide gives k = 2, so the image
					// rect is scaled by 2.
					float k = (float) bitmap.getWidth()
							/ image.getPage().getRect().width;
					RectF imageRect = image.getRect().getRectF(k);
					// The scaled rect is clamped to the bitmap's bounds, because
					// Bitmap.createBitmap throws when the crop extends past the source.
					if(imageRect.right > bitmap.getWidth())
					{
						imageRect = new RectF(imageRect.left, imageRect.top, bitmap.getWidth(), imageRect.bottom);
					}
					if(imageRect.bottom > bitmap.getHeight())
					{
						imageRect = new RectF(imageRect.left, imageRect.top, imageRect.right, bitmap.getHeight());
					}
					if(imageRect.left < 0)
					{
						imageRect.left = 0;
					}
					if(imageRect.top < 0)
					{
						imageRect.top = 0;
					}
					Bitmap imageBitmap = Bitmap.createBitmap(bitmap, (int) imageRect.left, (int) imageRect.top,
							(int) imageRect.width(), (int) imageRect.height());

					// The full page bitmap is freed once the crop exists; only the cropped bitmap
					// is written to the cache.
					bitmap.recycle();

					FileOutputStream fos = new FileOutputStream(cacheFile);
					try {
						imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						imageBitmap.recycle();
					} finally {
						fos.close();
					}

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cacheFile;
	}

	/**
	 * Example: article id 123 and region r1 give "artId=123&regid=r1". This query is what
	 * loadImage's regid and artId branch parses.
	 */
	public static String formatUrl(Image image) {
		return String.format("artId=%s&regid=%s", image.getArticle().getLongArticleId(), image.getRegionGuid());
	}

	/**
	 * The page and width branch is checked first. Otherwise the regid and artId branch calls
	 * createImage. A URL matching neither branch returns null.
	 */
	public static File loadImage(PdfDocumentController pdfController, Issue issue, String url) {
		File file = null;
		Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(url);
		if(params.containsKey("page") && params.containsKey("width")) {
			int w = Integer.parseInt(params.get("width"));
			int pageId = Integer.parseInt(params.get("page"));

			file = issue.getMyLibraryItem().getCacheThumbnail(true, pageId, w, 0);
			// A thumbnail is generated only when the cached file is missing or empty. The PDF
			// document is used when a controller is given; otherwise the page archive is used.
			if (!file.exists() || file.length()<=0) {
				PageBitmapLoader.ThumbnailParams rawBitmapParams = new PageBitmapLoader.ThumbnailParams();
				rawBitmapParams.load = false;
				rawBitmapParams.useHighQualityScale = true;
				rawBitmapParams.options = new BitmapFactory.Options();
				rawBitmapParams.options.inPreferredConfig = Bitmap.Config.RGB_565;
				if(pdfController!= null) {
					rawBitmapParams.pdfDocument = pdfController.getDocument();
				}
				try {
					ZipFile zipFile = new ZipFile(issue.getMyLibraryItem().getPagesFile());
					PageBitmapLoader.loadThumbnailBitmap(file, issue.getMyLibraryItem(), pageId, zipFile, w, 0, rawBitmapParams);
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
					// If opening or reading the page archive fails, null is returned rather than a
					// path to a file that may be incomplete.
					file = null;
				}
			}
		} else if(params.containsKey("regid") && params.containsKey("artId")) {
			String artId = params.get("artId");
			String regid = params.get("regid");

			// When the URL has no scale, 100 is used, which gives the standard-resolution crop.
			int scale = 100;
			if(params.containsKey("scale") ) {
				scale = Integer.parseInt(params.get("scale"));
			}

			Article article = issue.getArticleById(artId);
			Image image = article.getImageByRegionId(regid);
			file = createImage(pdfController, image, scale);
		}
		return file;
	}

	/**
	 * Returns true only when the current section index equals the section count and the current
	 * article index equals that section's article count. Example: with 3 sections, section 3
	 * current and 5 articles in it, article 5 gives true.
	 */
	public static boolean isLastArticle(RadioItem item) {
		return item.mCurrentSection == item.getSectionsCount() && item.mCurrentArticle == item.getArticlesCount(item.mCurrentSection);
	}

}
