package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import com.bignerdranch.android.view.BitmapScrollView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;
import android.media.MediaPlayer;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;

@RunWith(RobolectricTestRunner.class)
public class LinksAndMediaTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Taps the shown page where the link of that name is, as a finger does, once the page's links are there. */
    static void tap(Activity book, String name) {
        MultipageAnnotatedScrollView v = (MultipageAnnotatedScrollView) book.findViewById(R.id.book_annotations);
        int[] at = new int[2];
        StandIn.waitFor(() -> {
            for (at[1] = 0; at[1] < v.getHeight(); at[1] += 2) {
                for (at[0] = 0; at[0] < v.getWidth(); at[0] += 2) {
                    Region r = v.getLink(at[0], at[1]);
                    if (r != null && name.equals(r.getName())) {
                        return true;
                    }
                }
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        Rect frame = new Rect(); // the book takes the status bar off the touch's y
        book.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a single tap.
        book.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1] + frame.top, 0));
        book.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1] + frame.top, 0));
    }

    @Test
    public void followsLinks() throws Exception {
        BookFragment f = BookFragmentTest.openBook();
        Activity book = f.getActivity();
        tap(book, "About rivers"); // a web page the book opens in the browser
        StandIn.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent browser = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/ebookassets/ebook1001/web/rivers.html"));

        tap(book, "Go to Lakes");
        // The link jumps to page 12, and the left button goes back to 11.
        BookFragmentTest.waitShown(book, "12");
        book.findViewById(R.id.book_page_left).performClick();
        BookFragmentTest.waitShown(book, "11");

        tap(book, "Rivers page"); // a web page shown inside the app, with the session's cookie
        StandIn.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent page = shadowOf(book).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        String url = page.getStringExtra(AssetViewer.ASSET_LOCATION);
        assertTrue(url.endsWith("/ebookassets/ebook1001/web/rivers.html"));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // The in-app web view needs the session cookie set for the page's URL.
        assertTrue(CookieManager.getInstance().getCookie(url), CookieManager.getInstance().getCookie(url).contains("etextsession="));

        tap(book, "River guide"); // a document: downloaded, then handed to a viewer through the content provider
        StandIn.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent doc = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        assertEquals("application/pdf", doc.getType());
        assertEquals("com.melvivik.android.etext.files1", doc.getData().getAuthority());
        // The document is read back through the content provider and must match the served file
        // byte for byte.
        InputStream in = book.getContentResolver().openInputStream(doc.getData());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/ebookassets/ebook1001/web/guide.pdf")), in.readAllBytes());

        tap(book, "Write to the author");
        // The mail intent goes through a chooser, so the real intent is inside EXTRA_INTENT.
        Intent mail = shadowOf(book).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"ada.brook@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tap(book, "Flash movie");
        assertEquals(BookFragmentTest.getString(R.string.info_asset_document_not_supported), ShadowToast.getTextOfLatestToast());
        // An unsupported document only shows a toast and starts no activity.
        assertNull(shadowOf(book).getNextStartedActivity());
    }

    /** The media player the app creates next, which plays (in Robolectric's way) whatever it is given. */
    static MediaPlayer[] players() {
        MediaPlayer[] last = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
            last[0] = player;
        });
        return last;
    }

    @Test
    public void showsImagesAndVideo() {
        Activity book = BookFragmentTest.openBook().getActivity();
        for (int i = 0; i < 2; i++) { // two that can't be had leave the connections free for the next
            Intent missing = new Intent(book, ImageViewActivity.class).putExtra(AssetViewer.ASSET_LOCATION,
                    System.getProperty("etext.server") + "ebookassets/ebook1001/images/nothing.png");
            ImageViewActivity none = Robolectric.buildActivity(ImageViewActivity.class, missing).setup().get();
            StandIn.waitFor(none::isFinishing);
            assertEquals(BookFragmentTest.getString(R.string.error_could_not_view_image), ShadowToast.getTextOfLatestToast());
        }

        tap(book, "Delta picture");
        StandIn.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null);
        ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> image.findViewById(R.id.image_loading_indicator).getVisibility() != View.VISIBLE);
        // The image viewer's content size must match the loaded picture.
        assertEquals(new Rect(0, 0, 32, 24), ((BitmapScrollView) image.findViewById(R.id.image_view)).getContentSize());

        book.findViewById(R.id.book_page_right).performClick();
        BookFragmentTest.waitShown(book, "11");
        tap(book, "River video");
        StandIn.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null);
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
        VideoView view = (VideoView) video.findViewById(R.id.video_view_activity_video);
        // VideoView has no public getter for its URI and headers, so they are read from its
        // private fields.
        Uri uri = ReflectionHelpers.getField(view, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(view, "mHeaders");
        assertTrue(uri.toString().endsWith("/ebookassets/ebook1001/video/flow.mp4"));
        assertTrue(headers.get("Cookie"), headers.get("Cookie").startsWith("etextsession="));
        // The video was started as soon as the activity was set up.
        assertEquals(ShadowVideoView.START, shadowOf(view).getPrevVideoState());
        video.findViewById(R.id.video_view_activity_dismiss).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        assertTrue(video.isFinishing());
    }

    @Test
    public void playsAudio() {
        MediaPlayer[] player = players();
        String sound = System.getProperty("etext.server") + "ebookassets/ebook1001/audio/river.wav";
        // The sound is 10 minutes long (600000 ms) and takes 100 ms to prepare, so 300000 below is
        // 5:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(600000, 100));
        Activity book = BookFragmentTest.openBook().getActivity();
        ShadowChoreographer.setPaused(true); // else each progress redraw moves the clock on a frame and one idle() can play it to the end
        tap(book, "River sound");
        View drawer = book.findViewById(R.id.audio_controls);
        StandIn.waitFor(() -> player[0] != null && player[0].isPlaying());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(DataSource.toDataSource(sound), shadowOf(player[0]).getDataSource());
        // The service is read from the fragment tagged "BookFragment", since the test has no other
        // way to reach it.
        MediaPlayerService1 service = ReflectionHelpers.getField(book.getFragmentManager().findFragmentByTag("BookFragment"), "mediaPlayerService1");
        View play = drawer.findViewById(R.id.audio_play_pause);
        play.performClick(); // pause
        assertFalse(service.isPlayingAudio());
        play.performClick(); // resume
        assertTrue(service.isPlayingAudio());
        SeekBar bar = (SeekBar) drawer.findViewById(R.id.audio_scrubber);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar); // the user drags the bar to 5:00
        drag.onProgressChanged(bar, 300000, true);
        drag.onStopTrackingTouch(bar);
        StandIn.waitFor(() -> service.getCurrentPosition() >= 300000); // a seek completes on the player's looper
        assertTrue(service.isPlayingAudio());
        drawer.findViewById(R.id.audio_stop).performClick();
        // Stop leaves the player neither playing nor paused.
        assertFalse(service.isPlayingOrPaused());
    }
}
