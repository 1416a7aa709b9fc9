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
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    static ActivePage page(Activity book) {
        // The page view is the first child of book_annotations.
        return ((AnnotatedScrollView) ((ViewGroup) book.findViewById(R.id.book_annotations)).getChildAt(0)).getCurrentPage();
    }

    /** The word the page marks as being read, or null. */
    static String marked(Activity book) {
        Word w = page(book).getActiveWord();
        return w == null ? null : w.getString();
    }

    /** Taps the shown page on the read-aloud word of that text, as a finger does. */
    static void tapWord(Activity book, String text) {
        MultipageAnnotatedScrollView v = (MultipageAnnotatedScrollView) book.findViewById(R.id.book_annotations);
        // x and y are declared outside the loops so the labelled break leaves them at the first
        // pixel, row by row, that hits the word.
        int x = 0, y = 0;
        search:
        for (y = 0; y < v.getHeight(); y++) {
            for (x = 0; x < v.getWidth(); x++) {
                AnnotatedScrollView.FetchWordResult r = v.getWord(x, y);
                if (r != null && text.equals(r.selectedWord.getString())) {
                    break search;
                }
            }
        }
        // If nothing matched, the outer loop ran to the end and y equals the height.
        assertTrue(text + " not on the page", y < v.getHeight());
        Rect frame = new Rect();
        book.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        long t = SystemClock.uptimeMillis();
        // The hit is the word's first pixel found, so one pixel in lands inside it. frame.top
        // shifts the view-relative point to where the activity receives it.
        book.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 1, y + 1 + frame.top, 0));
        // Up 50 ms later at the same point, so the pair reads as a tap.
        book.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 1, y + 1 + frame.top, 0));
    }

    @Test
    public void readsThePageAloudMarkingBlockAndWord() {
        // player[0] stays null until a player is made, hence the null check in the waits.
        MediaPlayer[] player = LinksAndMediaTest.players();
        String speech = System.getProperty("etext.server") + "ebookassets/ebook1001/audio/p1.wav";
        // A 3000 ms clip with a 100 ms preparation delay, registered before the book opens so the
        // shadow player knows this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(speech), new ShadowMediaPlayer.MediaInfo(3000, 100));
        BookFragment f = BookFragmentTest.openBook();
        Activity book = f.getActivity();
        View controls = ReflectionHelpers.getField(f, "audioControls");
        assertEquals(View.VISIBLE, controls.getVisibility());
        // each progress redraws the page, and Robolectric's free-running frames move the clock: without this
        // one idle() would play the whole clip (frames then come only as StandIn.waitFor moves the clock)
        ShadowChoreographer.setPaused(true);
        controls.findViewById(R.id.audio_play_pause).performClick();
        // Only once the player exists and plays can its data source and the clip count be checked.
        StandIn.waitFor(() -> player[0] != null && player[0].isPlaying());
        assertEquals(DataSource.toDataSource(speech), shadowOf(player[0]).getDataSource());
        assertEquals("1 of 1", ((TextView) controls.findViewById(R.id.audio_clip_count)).getText().toString());
        // Waited for one after another, so the marking has to pass through all four words in this
        // order.
        for (String w : new String[] {"Rivers", "carry", "water", "A"}) {
            StandIn.waitFor(() -> w.equals(marked(book)));
        }
        // By the fourth word the marked block is the one starting at "1500"; tapping "carry" below
        // moves back to the block starting at "0".
        assertEquals("1500", page(book).getActiveBlock().getStart());

        tapWord(book, "carry"); // back to that word
        StandIn.waitFor(() -> "carry".equals(marked(book)));
        assertEquals("0", page(book).getActiveBlock().getStart());

        MediaPlayerService service = ReflectionHelpers.getField(f, "mediaPlayerService");
        // With clock-driven frames the 3000 ms clip runs out here, and the stop clears the word,
        // the flow and the stop button.
        StandIn.waitFor(() -> !service.isPlayingOrPaused()); // the page's only flow ends: reading stops
        assertNull(page(book).getActiveWord());
        assertNull(ReflectionHelpers.getField(f, "activeFlow"));
        assertEquals(View.GONE, controls.findViewById(R.id.audio_stop).getVisibility());

        String sound = System.getProperty("etext.server") + "ebookassets/ebook1001/audio/river.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(600000, 100));
        LinksAndMediaTest.tap(book, "River murmur"); // link type 12: audio without a player
        View loading = book.findViewById(R.id.book_loading_indicator);
        // Both waits are needed: the first proves the indicator was shown, the second that it went
        // away once audio played.
        StandIn.waitFor(() -> loading.getVisibility() == View.VISIBLE);
        StandIn.waitFor(() -> service.isPlayingAudio() && loading.getVisibility() == View.GONE);
        assertEquals(DataSource.toDataSource(sound), shadowOf(player[0]).getDataSource());
        assertEquals(View.INVISIBLE, book.findViewById(R.id.audio_controls).getVisibility()); // no drawer
        service.stopAudio(); // its progress task polls until stopped: leave nothing running for later tests
    }

    @Test
    public void playsAudioLinkedFromAWebPageAndLocalVideo() {
        MediaPlayer[] player = LinksAndMediaTest.players();
        Application app = BookFragmentTest.launchBook().getApplication(); // signed in, the media services bound
        // a link to the media host (named in the query, so nothing leaves 127.0.0.1) on a page in the app's browser
        String sound = System.getProperty("etext.server") + "ebookassets/ebook1001/audio/river.wav?on=media.pearsoncmg.com/river.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(600000, 100));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra(AssetViewer.ASSET_LOCATION, System.getProperty("etext.server") + "ebookassets/ebook1001/web/rivers.html")).setup().get();
        WebView page = (WebView) web.findViewById(R.id.webView);
        // True means the app handles the audio link itself instead of the WebView loading it; it
        // then starts the audio player activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sound));
        StandIn.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        // The dialog is built from the intent the browser started, so it gets that intent's
        // extras.
        AudioPlayerDialog dialog = Robolectric.buildActivity(AudioPlayerDialog.class, shadowOf(web).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> player[0] != null && player[0].isPlaying());
        assertEquals(DataSource.toDataSource(sound), shadowOf(player[0]).getDataSource());
        // The back key both finishes the dialog and stops playback.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isFinishing());
        assertFalse(player[0].isPlaying());

        // a video stored in the app's files (a path under /data, as on a device) is played through the content provider
        String local = "/data/data/com.melvivik.android.etext/app_media/flow.mp4";
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent(app, VideoViewActivity.class).putExtra(AssetViewer.ASSET_LOCATION, local)).setup().recreate().get(); // turned
        VideoView view = (VideoView) video.findViewById(R.id.video_view_activity_video);
        Uri uri = Uri.parse(shadowOf(view).getVideoURIString());
        assertEquals("com.melvivik.android.etext.files1", uri.getAuthority());
        assertEquals(local, new File(uri.getPath()).getPath()); // the file FileContentProvider opens
        // Even after the recreate, the video view has been started.
        assertEquals(ShadowVideoView.START, shadowOf(view).getPrevVideoState());
    }

    @Test
    public void offersReadAloudOnlyOnPagesWithSpeechWhenTheSettingAllows() {
        BookFragment f = BookFragmentTest.openBook();
        Activity book = f.getActivity();
        View controls = ReflectionHelpers.getField(f, "audioControls");
        assertEquals(View.VISIBLE, controls.getVisibility());
        book.findViewById(R.id.book_page_right).performClick();
        BookFragmentTest.waitShown(book, "11"); // no speech on this page
        assertEquals(View.GONE, controls.getVisibility());
        book.findViewById(R.id.book_page_left).performClick();
        BookFragmentTest.waitShown(book, "10");
        assertEquals(View.VISIBLE, controls.getVisibility());

        shadowOf(book).clickMenuItem(R.id.book_toolbar_settings);
        BookFragmentTest.answer(book, s -> { // the personal "eText Audio" setting turned off
            // Position 1 in the chooser is taken to open the list holding the audio checkbox.
            shadowOf((ListView) s.findViewById(R.id.chooser)).performItemClick(1);
            StandIn.waitFor(() -> s.findViewById(R.id.text_audio_checkbox) != null);
            CheckBox audio = (CheckBox) s.findViewById(R.id.text_audio_checkbox);
            assertTrue(audio.isChecked());
            audio.performClick();
            shadowOf(s).clickMenuItem(R.id.settings_menu_done);
        });
        // The change does not reach the page at once, so the hidden drawer is waited for.
        StandIn.waitFor(() -> controls.getVisibility() == View.GONE);
    }
}
