package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.PlacedIssue;
import com.evsanor.pressreader.android.host.ShadowLoadingWebView;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.evsanor.pressreader.android.view.CommonListItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services of a downloaded smart issue's articles, from the reader: Listen, which lists the
 * issue's articles as the delivery server gives them, and sharing an article and bookmarking it.
 * The licence check stays in force, so the issue (1001 of 2024-05-03) is placed as the downloader
 * leaves a finished smart issue (PlacedIssue.smartIssue).
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleServicesTest {

    private DeliveryServer server;
    private Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private NewspaperView reader;
    private MyLibraryItem item;

    @Before
    public void openReader() throws Exception {
        server = DeliveryServer.start();
        app = AppHost.prepare(server);
        StoreStart.startToStore(app, server);
        item = PlacedIssue.smartIssue(app, server.url().replace("/deliveryqueue", "/licence/") + PlacedIssue.SMART_ISSUE_ID);
        // This is done before the reader is built, so that the reader starts on this issue.
        item.setAsCurrent();
        // Opening the reader through open() records its controller, so tearDown closes it.
        reader = open(Robolectric.buildActivity(NewspaperView.class, GApp.sInstance.getPageController().getNewspaperView()));
        // The layout arrives later than the screen, and the tests read its pages and articles, so
        // they wait for it here.
        AppHost.waitFor(() -> item.getLayout() != null);
    }

    /** The screens are left as the user leaves them: closed, so they stop listening (storage, player). */
    @After
    public void tearDown() {
        // Screens close in reverse order: the player closes before the reader that started it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        // The server stops last, so screens that are still closing never reach a stopped server.
        server.stop();
    }

    private <T extends android.app.Activity> T open(ActivityController<T> screen) {
        opened.add(screen);
        // setup() takes the screen through create, start and resume. The controller is kept so the
        // screen can be closed later.
        return screen.setup().get();
    }

    /**
     * Listen in the reader's actions, with the local speech engine off, opens the player listing the
     * issue's sections and articles from the server's radio answer.
     */
    @Test
    public void listenListsTheServersArticles() throws Exception {
        ListView list = field(openPlayer(), "mArticlesList");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Section rows and article rows share one list, in the order the server sends them.
            shown.add(((CommonListItem) list.getAdapter().getItem(i)).getTitle());
        }
        // Each section title comes before its own articles.
        assertEquals(Arrays.asList("Front page", "Council approves the new harbour plan", "Rail line to reopen in the spring",
                "Business", "Local bakery doubles its output"), shown);
    }

    /**
     * A vote on the article in the player, paused (Play) so that it stays the current one, shows the
     * article's counts after it; a changed vote replaces it.
     */
    @Test
    public void voteShowsTheCountsAfterIt() throws Exception {
        Radio radio = openPlayer();
        // The Play button toggles, so playback must have started before the click, or the click
        // would start it instead of pausing it.
        AppHost.waitFor(() -> playing(radio));
        radio.findViewById(R.id.playback_control_play).performClick();
        // Pausing stops the article's end from moving the player on, so the votes land on this
        // article.
        AppHost.waitFor(() -> !playing(radio));
        TextView likes = radio.findViewById(R.id.vote_bar_up_text);
        TextView hates = radio.findViewById(R.id.vote_bar_down_text);
        radio.findViewById(R.id.vote_up).performClick();
        // After the vote, the counts come from the server: one up and none down.
        AppHost.waitFor(() -> "1".equals(likes.getText().toString()) && "0".equals(hates.getText().toString()));
        radio.findViewById(R.id.vote_down).performClick();
        // The down vote replaces the up vote rather than adding to it, so the up count falls back
        // to 0.
        AppHost.waitFor(() -> "0".equals(likes.getText().toString()) && "1".equals(hates.getText().toString()));
    }

    /**
     * Listen with the local speech engine off plays the server's audio of each article: the first
     * article plays, and its end (its WAV's length) moves the player to the next article.
     */
    @Test
    public void listenPlaysEachArticlesAudio() throws Exception {
        Radio radio = openPlayer();
        TextView title = radio.findViewById(R.id.article_title);
        // The first thing played is the first article, not a section title.
        AppHost.waitFor(() -> "Council approves the new harbour plan".equals(title.getText().toString()) && playing(radio));
        // Nothing is clicked here: only the end of the first article's audio moves the player on.
        AppHost.waitFor(() -> "Rail line to reopen in the spring".equals(title.getText().toString()));
    }

    /** Whether the player's Play button shows that it plays (the pause icon). */
    private static boolean playing(Radio radio) {
        ImageView play = radio.findViewById(R.id.playback_control_play);
        // Compares the resource the icon was made from; the pause icon means the player is
        // playing.
        return shadowOf(play.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause;
    }

    /** The player, as the reader's Listen action opens it with the local speech engine off, once it lists the issue. */
    private Radio openPlayer() throws Exception {
        // This is set before the menu opens, so that Listen uses the server's audio.
        GApp.sInstance.getUserSettings().setLocalTtsEngine(false);
        shadowOf(reader).clickMenuItem(R.id.menu_actions);
        ListPopupWindow actions = field(reader, "mActionWindow");
        ListAdapter menu = actions.getListView().getAdapter();
        int listen = -1;
        // Listen is found by its title, not its position. With no break, the last matching row
        // wins.
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(R.string.btn_listen).equals(((CommonListItem) menu.getItem(i)).getTitle())) {
                listen = i;
            }
        }
        assertTrue("Listen is offered", listen >= 0);
        menu.getView(listen, null, actions.getListView()).performClick(); // the row's own click listener

        // Robolectric records a started screen but does not start it, so the player is built by
        // hand from the recorded intent.
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(Radio.class.getName(), started.getComponent().getClassName());
        Radio radio = open(Robolectric.buildActivity(Radio.class, started));
        ListView list = field(radio, "mArticlesList");
        // The adapter stays null until the player has its list.
        AppHost.waitFor(() -> list.getAdapter() != null);
        return radio;
    }

    /**
     * A Twitter share of an article (as the article popup starts it) reaches the server and the app
     * shows "post sent"; an e-mail bookmark of it gets the server's bookmark link, which the e-mail
     * the app opens carries.
     */
    @Test
    public void shareAndBookmarkOfAnArticle() throws Exception {
        Article article = item.getLayout().getPage(1).getArticles().get(0);
        // Checking the title confirms that page 1's first article is the expected one.
        assertEquals("Council approves the new harbour plan", article.getTitle().getText());

        new Sharing(reader, article).share(Sharing.ShareService.Twitter);
        // A Twitter share first asks for confirmation; the positive button sends it.
        AlertDialog prompt = waitForDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is the only sign the test can see that the post reached the server.
        AppHost.waitFor(() -> app.getString(R.string.post_sent).equals(ShadowToast.getTextOfLatestToast()));

        new Sharing(reader, article).share(Sharing.ShareService.Email);
        // The one-element array lets the lambda keep the intent that getNextStartedActivity hands
        // out.
        Intent[] chooser = new Intent[1];
        AppHost.waitFor(() -> (chooser[0] = shadowOf(reader).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser carries the real e-mail intent in EXTRA_INTENT.
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Council approves the new harbour plan", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String html = email.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // (?s) lets .* run across the HTML's line breaks. The link is the server URL without
        // "/deliveryqueue", then "/bookmarks/" and digits.
        assertTrue(html, html.matches("(?s).*" + server.url().replace("/deliveryqueue", "") + "/bookmarks/[0-9]+.*"));
    }

    /**
     * Phone: a long press on an article opens the article pop-up; its e-mail item (the page hands back
     * the article it was given, as textview.js sends it) opens the e-mail chooser with the article's
     * title and text.
     */
    @Test
    public void emailFromTheArticlePopup() throws Exception {
        BaseRenderView pages = reader.findViewById(R.id.newspaper_view_single);
        // A touch before any page is shown would land on nothing.
        AppHost.waitFor(() -> !pages.getDisplayBox().getPageDisplay().isEmpty());
        long now = SystemClock.uptimeMillis();
        // No ACTION_UP follows, so the press stays held and becomes a long press.
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pages.getWidth() / 2f, pages.getHeight() / 4f, 0));
        // One second is longer than the platform's default 500 ms long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView page = field(field(reader, "mSmartPopupWindow"), "mWebView");
        Object jwindow = shadowOf(page).getJavascriptInterface("jwindow");
        List<String> scripts = ((ShadowLoadingWebView) Shadow.extract(page)).getEvaluatedScripts();
        // "ready" tells the app the popup page has loaded. The context menu script is sent only
        // after it.
        send(jwindow, "call", "call?cmd=ready"); // popups.html on load
        String[] menu = new String[1];
        AppHost.waitFor(() -> (menu[0] = scripts.stream().filter(script -> script.startsWith("TextViewAPI.ShowContextMenu(")).findFirst().orElse(null)) != null);
        // The call has the form ShowContextMenu(<article> ,{ x:...}). The text from the first '('
        // to the last " ,{ x:" is the article JSON.
        String given = menu[0].substring(menu[0].indexOf('(') + 1, menu[0].lastIndexOf(" ,{ x:"));
        JSONObject article = new JSONObject(given);
        assertEquals("Council approves the new harbour plan", article.getString("Title"));

        // the e-mail item: the page hands back the article it was given, each of its Blocks as { Text }
        JSONArray blocks = new JSONArray();
        // Blocks arrive as strings, and the page sends each one back wrapped as {"Text": ...}.
        for (int i = 0; i < article.getJSONArray("Blocks").length(); i++) {
            blocks.put(new JSONObject().put("Text", article.getJSONArray("Blocks").getString(i)));
        }
        send(jwindow, "call", "call?cmd=share.email&tokens=t1");
        // The app's reply must ask for the waiting data under the same token, t1.
        AppHost.waitFor(() -> "jwindow.share(\"email\",TextViewAPI.getWaitingData(\"t1\"))".equals(shadowOf(page).getLastEvaluatedJavascript()));
        // This answers as the page would, with the article under "article".
        send(jwindow, "share", "email", new JSONObject().put("article", article.put("Blocks", blocks)).toString());
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The text begins with the title and includes the body of the blocks.
        assertTrue(text, text.startsWith("Council approves the new harbour plan") && text.contains("The story goes on for a while"));
    }

    /**
     * The share button of the article popup (no service named) offers every sharing target; the
     * bookmark target Instapaper creates the stand-in's bookmark, sends its link, and the app shows
     * "post sent".
     */
    @Test
    public void shareToABookmarkTarget() throws Exception {
        Article article = item.getLayout().getPage(1).getArticles().get(0);
        new Sharing(reader, article).showSelectorDialog(true);
        AlertDialog selector = waitForDialog();
        ListView targets = selector.getListView();
        // There is one row per ShareService value, so the enum index is also the row index.
        assertEquals(Sharing.ShareService.values().length, targets.getAdapter().getCount());
        int instapaper = Arrays.asList(Sharing.ShareService.values()).indexOf(Sharing.ShareService.Instapaper);
        // The position and the id are both the enum index.
        targets.performItemClick(targets.getAdapter().getView(instapaper, null, targets), instapaper, instapaper);
        AppHost.waitFor(() -> app.getString(R.string.post_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * On a large screen (comments need smart flow, which needs one), the page shows a comment bubble
     * for the article the stand-in counts comments for (3), from its pagesmetadata answer.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void commentCountOnThePage() throws Exception {
        Article article = item.getLayout().getPage(1).getArticles().get(0);
        BaseRenderView pages = reader.findViewById(R.id.newspaper_view_single);
        // Bubbles appear only after the pagesmetadata answer. The field can be null before then.
        AppHost.waitFor(() -> {
            for (BasePageDisplay page : pages.getDisplayBox().getPageDisplay()) {
                Collection<?> bubbles = field(page, "mCommentsBubbles");
                if (bubbles != null && !bubbles.isEmpty()) {
                    return true;
                }
            }
            return false;
        });
        // The count is read after the bubbles appear; it comes from the same answer.
        assertEquals(3, article.getCommentsCount());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // The search walks up through superclasses because the field may be declared on a parent.
        // The most derived class that declares the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** What the page's script calls on the app's jwindow bridge. */
    private static void send(Object jwindow, String method, String... args) throws ReflectiveOperationException {
        // Bridge methods take only Strings, so the number of args picks the overload.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        java.lang.reflect.Method call = jwindow.getClass().getMethod(method, types);
        // getMethod finds public methods only, but the bridge's class may not be public, so access
        // is opened before the call.
        call.setAccessible(true);
        call.invoke(jwindow, (Object[]) args);
    }

    private static AlertDialog waitForDialog() throws Exception {
        // The latest dialog may be an older one or one not yet shown, so the wait is for a showing
        // AlertDialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
