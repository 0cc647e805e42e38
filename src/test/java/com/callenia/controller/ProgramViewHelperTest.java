/*
 * Drives ProgramViewHelper against a local HTTP server that serves PAGE, with the game started
 * before each test. openPage plays the system by building the activity the helper asked for from
 * its intent, and loadPage plays the browser engine that Robolectric's WebView lacks. Each test
 * checks the page's views and dialogs and then the ordered list of game calls recorded by
 * GameTestSupport. The FileImageDecoder shadow applies to the whole class.
 */
package com.callenia.controller;

import static com.callenia.controller.GameTestSupport.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.release.R;
import com.callenia.main.MainGameActivity;
import com.callenia.main.ProgramViewActivity;
import com.callenia.main.ProgramViewLandscapeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The game opens a web page in the app, talks to it and closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProgramViewHelperTest.FileImageDecoder.class)
public class ProgramViewHelperTest {
    /**
     * Robolectric's legacy image decoder lacks the file-descriptor entry Android 15 uses to show a
     * file:// image in an ImageView; this one reads that file as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            // Delegates to the stream-based nCreate with an 8192-byte scratch buffer; the length
            // argument is not used.
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
        }
    }

    /**
     * The title "Program" is what the document.title evaluation returns, and the single-quoted
     * JSON argument has the exact shape that loadPage's pattern extracts.
     */
    private static final String PAGE = "<html><head><title>Program</title></head><body>"
            + "<script>JSBridge.postMessage('{\"cmd\":\"pay\",\"id\":3}')</script></body></html>";

    private HttpServer server;
    private ActivityController<MainGameActivity> game;
    /**
     * Stays null until openPage runs, which is why tearDown checks it before destroying.
     */
    private ActivityController<? extends ProgramViewActivity> page;

    @Before
    public void setUp() throws IOException {
        server = GameTestSupport.serve(Collections.singletonMap("/program.html", PAGE.getBytes(StandardCharsets.UTF_8)));
        game = GameTestSupport.startGame();
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
        game.pause().stop().destroy();
        server.stop(0);
    }

    /** The activity ProgramViewHelper.open asked for, started the way the system would. */
    private ProgramViewActivity openPage(String url, int callback, int type) {
        ProgramViewHelper.open(url, callback, type);
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        // A type of 1 expects the portrait activity and any other value the landscape one, for
        // example 0 in the error test.
        Class<? extends ProgramViewActivity> clz = type == 1 ? ProgramViewActivity.class
                : ProgramViewLandscapeActivity.class;
        assertEquals(clz.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent so that the helper's extras, such as the
        // URL and callback, reach it.
        page = Robolectric.buildActivity(clz, started).setup();
        return page.get();
    }

    /**
     * Depth-first search that returns the first WebView found, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the browser engine's part, which Robolectric's WebView leaves out: fetches the URL the
     * activity loaded, gives its client the load callbacks, and runs the page's JSBridge calls
     * through the object the activity registered (only its @JavascriptInterface methods).
     */
    private static void loadPage(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        // onPageStarted is called before the fetch, so a failed fetch reports started and then the
        // error, with no finish.
        client.onPageStarted(web, url, null);
        String body;
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the whole stream a single token, so next() returns the
            // full body. An empty body would make next() throw NoSuchElementException.
            body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            // Any IOException is reported as a connection error with a fixed description and ends
            // the load without onPageFinished.
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
            return;
        }
        client.onPageFinished(web, url);
        Object bridge = shadow.getJavascriptInterface("JSBridge");
        // Matches JSBridge.name('arg') with no quote inside arg: PAGE gives name "postMessage" and
        // arg {"cmd":"pay","id":3}.
        Matcher call = Pattern.compile("JSBridge\\.(\\w+)\\('([^']*)'\\)").matcher(body);
        while (call.find()) {
            // The bridge must have a public method taking one String, and it must carry
            // @JavascriptInterface as the page engine would require.
            Method method = bridge.getClass().getMethod(call.group(1), String.class);
            assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
            method.invoke(bridge, call.group(2));
        }
    }

    /**
     * Writes a black RGB PNG named img<width>.png into the app's files folder, so two images of
     * the same width share a file.
     */
    private static String writePng(int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img" + width + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    @Test
    public void opensThePortraitPageAndCarriesItsCallsToTheGame() throws Exception {
        String url = GameTestSupport.url(server, "/program.html");
        // Set before open so that the page's settings pick it up; the agent string must start with
        // "fish-".
        ProgramViewHelper.setCustomUserAgent("fish");
        ProgramViewActivity activity = openPage(url, 7, 1);
        assertSame(activity, ProgramViewHelper.pActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        WebView web = findWebView(activity.getWindow().getDecorView());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().startsWith("fish-"));
        // The WebView's parent stays hidden until loadPage reports the finished load.
        assertEquals(View.GONE, ((View) web.getParent()).getVisibility());

        loadPage(web);
        assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());

        ProgramViewHelper.evaluateJavaScript("document.title", 9);
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // The engine's result arrives JSON-encoded, with its quotes, and is passed to the game
        // unchanged as "Program" in quotes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Program\"");

        ProgramViewHelper.setProgramIcon(writePng(40, 20));
        ProgramViewHelper.setProgramName(writePng(80, 30));
        ImageView icon = activity.findViewById(R.id.program_icon);
        ImageView name = activity.findViewById(R.id.program_name);
        assertNotNull(icon.getDrawable());
        assertNotNull(name.getDrawable());
        // Expected widths: the 40x20 icon lays out 20 wide and the 80x30 name lays out 40 wide.
        assertEquals(20, icon.getLayoutParams().width);
        assertEquals(40, name.getLayoutParams().width);
        ProgramViewHelper.setProgramIconVisible(false);
        ProgramViewHelper.setProgramNameVisible(false);
        // Hiding sets INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertEquals(View.INVISIBLE, name.getVisibility());
        ProgramViewHelper.setProgramNameVisible(true);
        assertEquals(View.VISIBLE, name.getVisibility());

        activity.findViewById(R.id.program_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing clears the helper's static activity reference.
        assertNull(ProgramViewHelper.pActivity);
        // The full call sequence in order; viewDidLoad carries the callback 7 passed to open.
        assertEquals(Arrays.asList(
                "ProgramViewHelper.viewDidLoad(7)",
                "ProgramViewHelper.onPageStarted(" + url + ")",
                "ProgramViewHelper.onPageFinished(" + url + ")",
                "ProgramViewHelper.userContentControllerDidReceiveScriptMessage({\"cmd\":\"pay\",\"id\":3})",
                "ProgramViewHelper.onEvaluateJavaScript(9,\"Program\")",
                "ProgramViewHelper.onClose()"), calls());
    }

    @Test
    public void aPageThatCannotLoadReportsTheErrorAndClosesOnOk() throws Exception {
        // Points at a port that refuses connections, so loadPage takes the error path.
        String url = GameTestSupport.refusedUrl("/program.html");
        ProgramViewActivity activity = openPage(url, 5, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        loadPage(findWebView(activity.getWindow().getDecorView()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows a fixed network-failure message.
        assertEquals("网络连接失败，请稍后再试", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the OK click, after which the activity is finishing
        // and onClose is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(
                "ProgramViewHelper.viewDidLoad(5)",
                "ProgramViewHelper.onPageStarted(" + url + ")",
                "ProgramViewHelper.onReceivedError(" + WebViewClient.ERROR_CONNECT + ",net::ERR_CONNECTION_REFUSED)",
                "ProgramViewHelper.onClose()"), calls());
    }

    /**
     * Clicks the given button on the latest alert, runs the main looper, and returns the dialog
     * for later checks.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void answersThePagesAlertConfirmAndPromptOnThePage() throws Exception {
        String url = GameTestSupport.url(server, "/program.html");
        ProgramViewActivity activity = openPage(url, 1, 1);
        WebView web = findWebView(activity.getWindow().getDecorView());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<String> answers = new ArrayList<>();

        // Answers are captured through each JsResult's receiver: OK on the alert records "alert
        // true".
        chrome.onJsAlert(web, url, "Saved", new JsResult(r -> answers.add("alert " + r.getResult())));
        AlertDialog alert = answer(AlertDialog.BUTTON_POSITIVE);
        JsResult leave = new JsResult(r -> answers.add("confirm " + r.getResult()));
        chrome.onJsConfirm(web, url, "Leave?", leave);
        // The confirm is answered with the negative button, which cancels it.
        AlertDialog confirm = answer(AlertDialog.BUTTON_NEGATIVE);
        JsPromptResult prompt = new JsPromptResult(r -> answers.add("prompt " + r.getResult()));
        chrome.onJsPrompt(web, url, "Your name?", "guest", prompt);
        AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = findEditText(asking.getWindow().getDecorView());
        assertEquals("guest", field.getText().toString());
        // The prompt field opens with the page's default "guest" and is replaced before OK, so the
        // result is "Ann".
        field.setText("Ann");
        answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(shadowOf(leave).wasCancelled()); // Robolectric's JsResult records a cancel only
        assertEquals(Arrays.asList("alert true", "prompt true"), answers);
        assertEquals("Ann", prompt.getStringResult());
        for (AlertDialog dialog : Arrays.asList(alert, confirm, asking)) {
            // Each dialog wraps the page activity as its base context, so none is built on the
            // application or the game activity.
            assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        }
    }
}
