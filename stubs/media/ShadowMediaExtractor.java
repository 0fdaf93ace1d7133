// Stand-in for the device's media extractor: a Robolectric shadow of android.media.MediaExtractor
// that reads the tracks registered for a path with addSource instead of a media file.
package media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {

    public record Sample(long timeUs, byte[] data, boolean sync) {}

    public record Track(MediaFormat format, Sample... samples) {}

    private record Next(int track, Sample sample) {}

    private static final Map<String, Track[]> sources = new HashMap<>();

    private Track[] tracks;
    private final List<Integer> selected = new ArrayList<>();
    private final List<Next> order = new ArrayList<>(); // samples from the last seek, in time order
    private int at;

    /** Registers what setDataSource(path) finds; samples go in time order. */
    public static void addSource(String path, Track... tracks) {
        sources.put(path, tracks);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = sources.get(path);
        if (tracks == null) throw new IOException("Failed to instantiate extractor.");
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.length;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks[index].format();
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        seekTo(Long.MIN_VALUE, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    // As SEEK_TO_PREVIOUS_SYNC: each selected track from its last key frame at or before timeUs.
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode argument is ignored, so every seek acts as SEEK_TO_PREVIOUS_SYNC, unlike
        // MediaExtractor, which also honours SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC.
        order.clear();
        at = 0;
        for (int track : selected) {
            Sample[] samples = tracks[track].samples();
            int from = 0;
            for (int i = 0; i < samples.length && samples[i].timeUs() <= timeUs; i++) {
                if (samples[i].sync()) from = i;
            }
            for (int i = from; i < samples.length; i++) order.add(new Next(track, samples[i]));
        }
        order.sort(Comparator.comparingLong(next -> next.sample().timeUs()));
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return at < order.size() ? order.get(at).track() : -1;
    }

    @Implementation
    protected long getSampleTime() {
        // Past the last sample this throws IndexOutOfBoundsException, as does readSampleData,
        // whereas MediaExtractor returns -1 from both.
        return order.get(at).sample().timeUs();
    }

    @Implementation
    protected int getSampleFlags() {
        return order.get(at).sample().sync() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        byte[] data = order.get(at).sample().data();
        buffer.put(offset, data).limit(offset + data.length);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        return ++at < order.size();
    }

    @Implementation
    protected void release() {
        order.clear();
    }
}
