/*
 * Base for tests of the app's H5 pages: before each test it clears DataCenter, starts a fresh
 * local server and grants every permission. review signs a user in and taps a home card until
 * ReviewActivity's WebView has loaded a page. js calls the page's Java bridge as JavaScript would,
 * page reads the app's answer back from the last javascript: URL, and mic feeds the recorder
 * synthetic sound.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.ui.activity.ReviewActivity;
import com.lorvelix.edu.ui.activity.SplashActivity;
import com.lorvelix.edu.ui.activity.StudentReadyActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import localserver.LocalServer;

/** Drives the H5 pages' JavaScript bridge as the page does, and the devices the bridge uses. */
public abstract class H5PageBase {
    final AppDriver driver = new AppDriver();
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        DataCenter.getInstance().removeAll();
        server = AppDriver.server();
        AppDriver.grantAllPermissions();
        // animations (the countdowns) run frame by frame with the clock, as on a device
        ShadowChoreographer.setPaused(true);
    }

    /** Signs the phone's user in, starts the app and taps the home's card at position. */
    ReviewActivity review(String phone, int position, int viewId) throws Exception {
        AppDriver.signIn(phone);
        driver.start(SplashActivity.class, new Intent());
        StudentReadyActivity home = driver.waitFor(StudentReadyActivity.class, 10000);
        RecyclerView list = home.findViewById(R.id.left_list);
        // Cards are laid out asynchronously; getChildAt(position) needs more than position
        // children, so position 2 waits for 3.
        assertTrue(driver.runUntil(() -> list.getChildCount() > position, 8000));
        View card = list.getChildAt(position);
        (viewId == 0 ? card : card.findViewById(viewId)).performClick();
        ReviewActivity review = driver.waitFor(ReviewActivity.class, 3000);
        // Waits until the WebView has been asked to load something, so callers can drive the
        // bridge.
        assertTrue(driver.runUntil(() -> shadowOf(web(review)).getLastLoadedUrl() != null, 2000));
        return review;
    }

    public static WebView web(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Depth-first search that returns the first view of type in child order, or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Calls a bridge method as the page does: on WebView's own JavaBridge thread. */
    public static void js(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("JavaMethods");
        for (Method m : bridge.getClass().getMethods()) {
            // Only annotated methods count, as a WebView exposes only those; with overloads, the
            // first one getMethods yields is used.
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // A one-element array lets the lambda hand an exception back to this thread.
                Throwable[] thrown = {null};
                Thread thread = new Thread(() -> {
                    try {
                        m.invoke(bridge, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps reflection's wrapper so the assertion reports the bridge
                        // method's own exception.
                        thrown[0] = e.getCause();
                    } catch (IllegalAccessException e) {
                        thrown[0] = e;
                    }
                }, "JavaBridge");
                thread.start();
                // join makes the call synchronous: the bridge method has returned before js does.
                thread.join();
                if (thrown[0] != null) {
                    throw new AssertionError(name + " threw", thrown[0]);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The last call the app made into the page, URL-decoded, once it is a call of callback. */
    String page(WebView web, String callback, long ms) throws Exception {
        String prefix = "javascript:" + callback + "('";
        driver.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix), ms);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(prefix));
        // Drops the prefix and the closing "')" before decoding; javascript:cb('a%20b') with
        // callback cb yields "a b".
        return URLDecoder.decode(url.substring(prefix.length(), url.length() - 2), "UTF-8");
    }

    /** The microphone hears a 440 Hz tone (or silence), delivered in real time as a device's would be. */
    static void mic(boolean tone) {
        // Sample counter kept across reads so the sine continues without a phase jump between
        // buffers.
        long[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n[0]++) {
                    // At 16000 samples a second, each 440 Hz cycle takes about 36 samples;
                    // amplitude 8000 stays well inside the short range.
                    audio[offset + i] = tone ? (short) (8000 * Math.sin(2 * Math.PI * 440 * n[0] / 16000)) : 0;
                }
                try {
                    // Sleeps as long as the samples last, so 1600 samples block for 100 ms.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // An interrupted read reports no samples.
                    return 0;
                }
                return size;
            }
        });
    }
}
