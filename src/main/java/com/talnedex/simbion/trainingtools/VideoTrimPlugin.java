/*
 * Trims an audio/video file to a time range without re-encoding, exposed to web code as the
 * Capacitor method trim. trim validates the call's URIs and second-based range, prepares the
 * destination file and converts the range to microseconds. trimVideo then selects the audio and
 * video tracks, copies their samples from an extractor into an MP4 muxer and shifts timestamps to
 * start at zero. Any exception reaches trim, which deletes the partial output and rejects the
 * call.
 */
package com.talnedex.simbion.trainingtools;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "VideoTrim")
public class VideoTrimPlugin extends Plugin {

    /**
     * Resolves with ok and the unchanged destUri. Each validation failure rejects and returns
     * before any file is touched.
     */
    @PluginMethod
    public void trim(PluginCall call) {
        String sourceUri = call.getString("sourceUri");
        String destUri = call.getString("destUri");
        Double start = call.getDouble("start");
        Double end = call.getDouble("end");

        if (sourceUri == null || destUri == null || start == null || end == null) {
            call.reject("Nedostaju parametri (sourceUri/destUri/start/end).");
            return;
        }

        // Equal start and end values are rejected too, so the range is never empty.
        if (end <= start) {
            call.reject("Kraj mora biti posle početka.");
            return;
        }

        // Only the path part of each URI is used, so a file URI maps to its filesystem path.
        String srcPath = Uri.parse(sourceUri).getPath();
        String dstPath = Uri.parse(destUri).getPath();

        if (srcPath == null || dstPath == null) {
            call.reject("Neispravna putanja fajla.");
            return;
        }

        File src = new File(srcPath);
        if (!src.exists()) {
            call.reject("Izvorni fajl ne postoji: " + srcPath);
            return;
        }

        try {
            File dst = new File(dstPath);
            File dstDir = dst.getParentFile();
            if (dstDir != null) dstDir.mkdirs();
            // The old file is removed so that the result holds only this trim's samples.
            if (dst.exists()) dst.delete();

            // Seconds become microseconds, the unit of extractor sample times. For example, 1.5 s
            // gives 1,500,000.
            long startUs = Math.round(start * 1_000_000d);
            long endUs = Math.round(end * 1_000_000d);

            trimVideo(srcPath, dstPath, startUs, endUs);

            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("destUri", destUri);
            call.resolve(ret);
        } catch (Exception e) {
            // Obriši parcijalni izlaz ako je nastao
            new File(dstPath).delete();
            call.reject("Sečenje nije uspelo: " + e.getMessage(), e);
        }
    }

    /**
     * Trimuje video + audio (sve trake) koje MediaMuxer podržava.
     * Reencodiranje se ne koristi; radimo "stream copy" na bazi sample-a.
     */
    private void trimVideo(String srcPath, String dstPath, long startUs, long endUs) throws Exception {
        // The muxer stays null until it is built, so finally releases it only if it was created.
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;

        try {
            extractor.setDataSource(srcPath);

            int trackCount = extractor.getTrackCount();

            // Muxer za MP4
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Selektuj i dodaj trake (video/audio). Preskoči ostale (npr. timed text).
            Map<Integer, Integer> trackMap = new HashMap<>(); // inputIndex -> muxerIndex
            // The muxer needs every track added before start, so all tracks are added in this
            // loop. trackMap links each input index to its muxer index.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;

                boolean isAV = mime.startsWith("video/") || mime.startsWith("audio/");
                if (!isAV) continue;

                extractor.selectTrack(i);
                int dstTrack = muxer.addTrack(format);
                trackMap.put(i, dstTrack);
            }

            if (trackMap.isEmpty()) {
                throw new Exception("Nema video/audio traka u izvoru.");
            }

            muxer.start();

            // Pozicioniraj na prethodni ključni kadar pre starta
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024); // 2MB buffer
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // The first sample across all tracks is the shared zero point, which keeps the audio
            // and video offsets intact.
            long firstSampleTimeUs = -1;
            boolean anyWritten = false;

            while (true) {
                int trackIndex = extractor.getSampleTrackIndex();
                // A negative index means the extractor has no samples left.
                if (trackIndex < 0) break;

                long sampleTimeUs = extractor.getSampleTime();

                // Prekid kad pređemo kraj
                if (sampleTimeUs > endUs) break;

                // Preskoči trake koje nismo dodali u muxer
                Integer dstTrack = trackMap.get(trackIndex);
                // This branch advances past samples from unselected tracks without writing them.
                if (dstTrack == null) {
                    extractor.advance();
                    continue;
                }

                // The one buffer is reused for every sample, so clear resets it before each read.
                buffer.clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) break; // kraj stream-a

                if (firstSampleTimeUs < 0) {
                    firstSampleTimeUs = sampleTimeUs;
                }

                info.offset = 0;
                info.size = sampleSize;
                // Normalizuj na nulu (da video krene od 0)
                info.presentationTimeUs = Math.max(0, sampleTimeUs - firstSampleTimeUs);

                // Prosledi flags (npr. KEY_FRAME)
                info.flags = extractor.getSampleFlags();

                muxer.writeSampleData(dstTrack, buffer, info);
                anyWritten = true;

                extractor.advance();
            }

            // This happens when the first sample after the seek already lies past endUs.
            if (!anyWritten) {
                throw new Exception("Nijedan kadar nije pronađen u izabranom opsegu.");
            }
            // A failed stop must reach the caller.
            muxer.stop();
        } finally {
            // Sigurno zatvaranje
            try {
                // Release gets its own try so the extractor is still released if it throws.
                if (muxer != null) {
                    // Release runs even after a failed stop, so the muxer is freed on every path.
                    muxer.release();
                }
            } catch (Exception ignored) {}
            // The extractor is released last on every path, including when the data source fails
            // to open.
            extractor.release();
        }
    }
}
