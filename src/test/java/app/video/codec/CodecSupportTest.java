package app.video.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

import standin.DialerLauncher;

@RunWith(RobolectricTestRunner.class)
public class CodecSupportTest
{
    /** One probe: an H.264 encoder is there and stored with its colour format, none for H.263 gives "not_found". */
    @Test
    public void probeStoresTheEncoderFoundAndNotFoundForTheOther()
    {
        // Only an AVC encoder is registered. With no H.263 codec present, the probe must record
        // "not_found" for H.263.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Cleared so the wait below sees this probe's result, not a value left from before.
        CodecSupport.hasH264Encoder = false;
        CodecSupport.startProbe(prefs);
        // The probe runs off the test thread. The main looper is idled on each poll so posted work
        // runs; the wait gives up after 10 s.
        assertTrue(DialerLauncher.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return CodecSupport.hasH264Encoder;
        }, 10000));
        assertEquals("test.avc.encoder", prefs.getString("video_available_mediacodec_h264_encoder_name", ""));
        assertEquals(String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar), prefs.getString("video_available_mediacodec_colorformat_for_h264", ""));
        assertEquals("not_found", prefs.getString("video_available_mediacodec_h263_encoder_name", ""));
        assertFalse(CodecSupport.hasH263Encoder);
    }

    /** Capabilities that can't be read for the type send the probe to a trial configure, which needs an encoder: a decoder refuses the encode flag. */
    @Test
    public void fallbackConfiguresAnEncoderWhenCapabilitiesCannotBeRead()
    {
        // Capabilities are declared for "video/avc-secure", not video/avc, so reading AVC
        // capabilities fails and the probe falls back.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc-secure", 320, 240))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
        // A video/avc decoder whose configure throws when given the encode flag. The fallback
        // succeeds only if it configures the encoder.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec()
        {
            public void process(ByteBuffer in, ByteBuffer out)
            {
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
            {
                if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) throw new IllegalStateException("a decoder does not encode");
            }
        }));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        CodecSupport.startProbe(prefs);
        assertTrue(DialerLauncher.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits until the H.263 entry exists before checking the H.264 entries.
            return prefs.contains("video_available_mediacodec_h263_encoder_name");
        }, 10000));
        assertEquals("test.avc.encoder", prefs.getString("video_available_mediacodec_h264_encoder_name", ""));
        // Semi-planar is stored even though the codec lists only planar, so the value comes from
        // the fallback, not from the declared formats.
        assertEquals(String.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar), prefs.getString("video_available_mediacodec_colorformat_for_h264", ""));
    }
}
