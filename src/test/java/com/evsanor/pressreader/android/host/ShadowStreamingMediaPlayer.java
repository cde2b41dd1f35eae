package com.evsanor.pressreader.android.host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Part of the host: Robolectric's MediaPlayer plays only the media a test has described to it, where a
 * phone's player streams what an address serves. For an http(s) address this shadow fetches the audio,
 * as a phone's player would, and describes it to Robolectric's player (ShadowMediaPlayer's media info)
 * with the duration of the WAV served; the player then prepares, plays and completes in the looper's
 * time. Other sources, and addresses that serve no WAV, are left to Robolectric.
 */
@Implements(MediaPlayer.class)
public class ShadowStreamingMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            int duration = wavDuration(uri.toString());
            if (duration >= 0) {
                // Media info is added before super.setDataSource, so Robolectric's player finds a
                // description for this source instead of treating it as unknown.
                addMediaInfo(DataSource.toDataSource(context, uri, headers, cookies), new MediaInfo(duration, 0));
            }
        }
        super.setDataSource(context, uri, headers, cookies);
    }

    /** The length in milliseconds of the WAV the address serves, or -1 when it serves none. */
    private static int wavDuration(String url) {
        byte[] bytes;
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read in memory; a failed fetch counts as no WAV.
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return -1;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The 12-byte header is checked first, so chunk() never reads past the buffer at offsets 0
        // and 8.
        if (bytes.length < 12 || !"RIFF".equals(chunk(bytes, 0)) || !"WAVE".equals(chunk(bytes, 8))) {
            return -1;
        }
        int byteRate = 0;
        // the chunks after the header: "fmt " (its byte rate at 8 past its size) and "data" (the samples)
        for (int at = 12; at + 8 <= bytes.length && wav.getInt(at + 4) >= 0; at += 8 + wav.getInt(at + 4)) {
            // After the 8-byte header, the byte rate sits at +16 (format 2, channels 2, sample
            // rate 4 bytes). +20 ensures that int lies inside the buffer.
            if ("fmt ".equals(chunk(bytes, at)) && at + 20 <= bytes.length) {
                byteRate = wav.getInt(at + 16);
            } else if ("data".equals(chunk(bytes, at)) && byteRate > 0) {
                // For example, 88200 data bytes at 44100 bytes per second give 2000 ms. The long
                // math keeps size times 1000 from overflowing int.
                return (int) (wav.getInt(at + 4) * 1000L / byteRate);
            }
        }
        return -1;
    }

    private static String chunk(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.US_ASCII);
    }
}
