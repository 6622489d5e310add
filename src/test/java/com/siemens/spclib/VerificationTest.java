/*
 * Tests alarm verification on the demo site. With burglary mode on, the play overlay on an alarm
 * row opens a dialog. Its off container leads to a VerificationFragment showing stored images and
 * audio, and its on container leads to the live view. Further tests check that sharing builds
 * chooser intents over exported files, and that an Opus encode and decode round trip keeps fixed
 * frame sizes. The last test runs push-to-talk and listening against a PortalStub, feeding
 * AudioRecord a generated tone and collecting AudioTrack writes in TrackShadow. Rows are located
 * by layout while skipping hidden items, and await polls the main looper until a condition holds.
 */
package com.siemens.spclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.components.SiteObjectView;
import com.siemens.spclib.fragments.SiteTabPagerFragment;
import com.siemens.spclib.fragments.VerificationFragment;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.FleXMLLiveAudio;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.opuscodec.OpusDecoder;
import com.siemens.spclib.opuscodec.OpusEncoder;
import com.siemens.spclib.utils.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portalstub.PortalState;
import portalstub.PortalStub;

/** J12: an alarm's play overlay, the verification dialog, stored data, sharing and the live view. */
public class VerificationTest extends AppTestCase {

    /** The position of the nth shown row (from 0) of the given layout in the fragment's list. */
    static int position(Fragment fragment, int layout, int nth) {
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            PropertyListAdapterItem item = (PropertyListAdapterItem) adapter.getItem(i);
            // nth is decremented only on visible rows of the layout. For example, with nth = 1 the
            // first match tests 1 == 0 and fails, leaving 0, so the second match is returned.
            if (!item.isHidden() && item.getListItemLayout() == layout && nth-- == 0) {
                return i;
            }
        }
        // Reached when fewer than nth + 1 visible rows have the layout.
        fail("no row of layout " + layout);
        return -1;
    }

    static View row(Fragment fragment, int layout, int nth) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Builds a new view from the adapter, with no view to reuse, instead of taking a ListView
        // child, so rows that are off screen can be reached.
        return list.getAdapter().getView(position(fragment, layout, nth), null, list);
    }

    /** From the start: the demo site's summary with burglary mode on. */
    static Fragment burglary(MainActivity main) {
        Fragment summary = CamsLogsTest.openDemoTab(main, "showSiteSummary");
        CamsLogsTest.tapRow(summary, "STR_BURGLARY_MODE");
        idle(1100);
        return summary;
    }

    /** Taps the play overlay of the summary's alarm row; returns the dialog it opens. */
    static DialogFragment openDialog(Fragment summary) {
        SiteObjectView overlay = row(summary, R.layout.listitem_alarm, 0).findViewById(R.id.siteObjectView);
        // Walks the alarm rows from the first until one shows the play symbol. If none does,
        // position fails the test.
        for (int i = 1; !"status_play".equals(overlay.getOverlaySymbol()); i++) {
            overlay = row(summary, R.layout.listitem_alarm, i).findViewById(R.id.siteObjectView);
        }
        overlay.performClick();
        idle(0);
        // The dialog is registered under the tag Verification in the summary's parent fragment
        // manager.
        return (DialogFragment) summary.getParentFragmentManager().findFragmentByTag("Verification");
    }

    static VerificationFragment view(MainActivity main, DialogFragment dialog, int container) {
        // In the dialog, offContainer leads to the stored data screen and onContainer leads to the
        // live screen, as the identifiers checked below show.
        dialog.getView().findViewById(container).findViewById(R.id.framedIconButton).performClick();
        idle(1100);
        return (VerificationFragment) screen(main);
    }

    @Test
    public void alarmOpensDataAndLiveView() throws Exception {
        MainActivity main = start();
        Fragment summary = burglary(main);
        VerificationFragment data = view(main, openDialog(summary), R.id.offContainer);
        assertEquals("showVerificationData", data.identifier);
        ViewPager images = row(data, R.layout.listitem_images, 0).findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(3, images.getAdapter().getCount());

        // Every media source reports a length of 3000 ms, which becomes the slider's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View audio = row(data, R.layout.listitem_audio, 0);
        ImageButton play = audio.findViewById(R.id.play_button);
        SeekBar slider = audio.findViewById(R.id.progress_slider);
        play.performClick();
        idle(500);
        // Playback has moved the slider. The second click pauses it, so after another 500 ms the
        // progress must not have changed.
        int position = slider.getProgress();
        assertTrue(position > 0);
        assertEquals(3000, slider.getMax());
        play.performClick();
        idle(500);
        assertEquals(position, slider.getProgress());

        main.onBackPressed();
        idle(0);
        // The record permission is granted before the live view is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SiteTabPagerFragment site = (SiteTabPagerFragment) screen(main);
        // Page 0 of the site's pager is looked up again, instead of reusing the earlier summary
        // reference.
        summary = (Fragment) site.pagerAdapter.instantiateItem(site.viewPager, 0);
        VerificationFragment live = view(main, openDialog(summary), R.id.onContainer);
        assertEquals("showVerificationLive", live.identifier);
        ImageView image = row(live, R.layout.listitem_image_live, 0).findViewById(R.id.imageView);
        assertNotNull(image.getDrawable());
        ListAdapter rows = ((ListView) live.getView().findViewById(android.R.id.list)).getAdapter();
        PropertyListAdapterItem item = (PropertyListAdapterItem) rows.getItem(position(live, R.layout.listitem_image_live, 0));
        // The first stored image data must equal the demo asset byte for byte.
        assertArrayEquals(FileUtils.readAssetsData(main, "verification/vzone1_live_image.jpg"), item.getDatas().get(0));
        // Auto-refresh starts on, and the button on the audio row switches it off and on.
        assertTrue(AppModel.getInstance().getPortalModel().isLiveImageAutoRefresh());
        row(live, R.layout.listitem_audio_live, 0).findViewById(R.id.auto_refresh_button).performClick();
        idle(0);
        assertFalse(AppModel.getInstance().getPortalModel().isLiveImageAutoRefresh());
        // A new row view is taken after the click, and its button must have no animation timer
        // while refresh is off.
        SiteObjectView button = row(live, R.layout.listitem_audio_live, 0).findViewById(R.id.auto_refresh_button);
        assertNull(button.animationTimer);
        button.performClick();
        idle(0);
        assertTrue(AppModel.getInstance().getPortalModel().isLiveImageAutoRefresh());
    }

    @Test
    public void sharingWritesFilesAndOpensChooser() throws Exception {
        MainActivity main = start();
        view(main, openDialog(burglary(main)), R.id.offContainer);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The item must be handled; true means handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_pre_event_images, 0));
        // The started activity is a chooser, and the actual send intent is its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("content://com.siemens.spcconnect.provider/export/vzone1_pre_event_image_1.jpg", uris.get(0).toString());
        assertEquals("image/jpeg", main.getContentResolver().getType(uris.get(2)));
        assertArrayEquals(FileUtils.readAssetsData(main, "verification/vzone1_pre_event_image_3.jpg"),
                Files.readAllBytes(new File(main.getFilesDir(), "export/vzone1_pre_event_image_3.jpg").toPath()));

        // Post-event audio is shared as a single m4a file.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_post_event_audio, 0));
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mp4", send.getType());
        uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(new File(main.getFilesDir(), "export/vzone1_post_event_audio.m4a").exists());
    }

    /** As FleXMLLiveAudio codes it: 20 ms of 8 kHz mono is one 38-byte packet of 160 samples. */
    @Test
    public void opusFramesAre38BytesOf160Samples() {
        // At 8 kHz, 20 ms is 160 samples, or 320 bytes of 16-bit PCM. At 15200 bit/s, 20 ms is 304
        // bits, which is 38 bytes.
        OpusEncoder encoder = new OpusEncoder();
        encoder.init(8000, 1, 2049);
        encoder.setBitrate(15200);
        OpusDecoder decoder = new OpusDecoder();
        decoder.init(8000, 1);
        byte[] pcm = new byte[320];
        short[] out = new short[160];
        long level = 0;
        for (int frame = 0; frame < 50; frame++) {
            // Passing frame * 160 as the first sample keeps the tone continuous across frames.
            tone(pcm, frame * 160);
            byte[] packet = new byte[38];
            assertEquals(38, encoder.encode(pcm, 160, packet));
            assertEquals(160, decoder.decode(packet, out, 160));
            for (short sample : out) {
                level += Math.abs(sample);
            }
        }
        // 50 frames of 160 samples gives 8000 samples, so this requires an average absolute sample
        // above 1000 after decoding.
        assertTrue(level / 8000 > 1000);
    }

    /** Fills pcm with 16-bit little-endian samples of a 400 Hz tone, from the given sample on. */
    static void tone(byte[] pcm, int first) {
        for (int i = 0; i < pcm.length / 2; i++) {
            // A 400 Hz tone at 8 kHz repeats every 20 samples, with an amplitude of 8000 out of
            // 32767.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 400 * (first + i) / 8000));
            // Low byte first, then high byte, which makes the samples little-endian.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    /** Keeps what the app writes to an AudioTrack as 16-bit samples. */
    @Implements(AudioTrack.class)
    public static class TrackShadow extends ShadowAudioTrack {
        /**
         * Static so the test can clear and read it, and synchronized because audio playback writes
         * to it while the test thread polls it.
         */
        static final List<short[]> written = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // The data is copied because the caller may reuse its buffer. Returning size reports
            // that every sample was written.
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** Waits, running the main looper, until the condition holds (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 20 ms each give about 10 s. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    @Config(shadows = TrackShadow.class)
    public void pushToTalkAndListeningThroughPortal() throws Exception {
        TrackShadow.written.clear();
        PortalStub stub = PortalStub.start(0);
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2b1a");
            PortalModel portal = AppModel.getInstance().getPortalModel();
            // Points the portal model at the PortalStub and selects the panel whose registration
            // id the stub knows, so its zone 1 state can be read below.
            portal.setPortalAddress(stub.url());
            portal.setUserName("anna");
            portal.setPassword("anna1234");
            portal.setCurrentPanel(new HashMap<>(Collections.singletonMap("REGISTRATION_ID", "100001")));
            PortalState.Vzone zone = stub.state().panels.get("100001").vzone("1");
            // A one-element array holds the running sample count so the anonymous source can
            // advance it.
            int[] sample = {0};
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    byte[] pcm = new byte[size];
                    tone(pcm, sample[0]);
                    sample[0] += size / 2;
                    System.arraycopy(pcm, 0, data, offset, size);
                    try {
                        // 16-bit mono at 8 kHz is 16 bytes per millisecond, so each read takes as
                        // long as the sound it returns. For example, 320 bytes takes 20 ms.
                        Thread.sleep(size / 16);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return size;
                }
            });
            Map<String, Object> vzone = new HashMap<>(Collections.singletonMap("index", "1"));
            FleXMLLiveAudio audio = portal.getLiveAudio();

            // Holding push-to-talk, then letting it go.
            audio.stop();
            audio.setVzone(vzone);
            audio.record();
            // 50 packets of 20 ms each is one second of speech received by the zone.
            await(() -> zone.received.size() >= 50);
            audio.stop();
            // The stand-in takes only whole 38-byte packets; releasing sends the last part block.
            await(() -> zone.lastBlockOrderNumber >= 1);

            // Listening: the stand-in sends back what it received.
            audio.play();
            // Waits for 50 decoded frames to reach the AudioTrack.
            await(() -> TrackShadow.written.size() >= 50);
            audio.stop();
            await(() -> !zone.listening);
            // The reply to stopping, which carries no audio, arrives.
            Thread.sleep(500);
            // Runs the main looper so the stop reply is handled before the written samples are
            // checked.
            idle(0);
            long level = 0;
            for (short[] pcm : TrackShadow.written) {
                // Each write must be exactly one decoded frame of 160 samples.
                assertEquals(160, pcm.length);
                for (short s : pcm) {
                    level += Math.abs(s);
                }
            }
            // The average absolute sample must exceed 1000, so the tone survived encoding, the
            // round trip through the stub and decoding.
            assertTrue(level / (160L * TrackShadow.written.size()) > 1000);
        } finally {
            // The stub is stopped even when an assertion fails.
            stub.stop();
        }
    }
}
