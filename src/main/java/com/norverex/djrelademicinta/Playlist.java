/*
 * Playlist is immutable: its constructor copies the tracks into an unmodifiable list, and its two
 * builder classes gather fields and tracks before handing them over. PlaylistLoader reads back the
 * format its save writes, and can be made from a Playlist so that it can be saved.
 * PlaylistExpander builds the tracks from parallel arrays. Each builder has a volatile state that
 * another thread can set to CANCELLED to stop its track loop early. Only a run never cancelled
 * ends in LOADED or EXPANDED.
 */
package com.norverex.djrelademicinta;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, source, format, category and options, and its tracks. It is built
 * from a PlaylistLoader that read it from a file, or by a PlaylistExpander.
 */
public class Playlist {

    /**
     * Holds one line of the saved file, with its four tab-separated fields in the order they are
     * written.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String name;
    final String source;
    final String format;
    final String category;
    final String options;
    final List<Track> tracks;

    private Playlist(String id, String name, String source, String format, String category, String options,
            List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.format = format;
        this.category = category;
        this.options = options;
        // Copying before wrapping keeps any later additions to a builder's own list out of the
        // built playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    Playlist(PlaylistLoader loader, Context context) {
        // Takes the loader's fields as they stand. A loader that ended FAILED still yields a
        // playlist with whatever it had read, null header fields included when the header was
        // short.
        this(loader.id, loader.name, loader.source, loader.format, loader.category, loader.options, loader.tracks);
    }

    /**
     * Reads a playlist from, or writes it to, a private file of the app: the time of saving, then
     * id, name, source, format, category and options, a line each, then a line a track with its
     * file, title, description and track type separated by tabs.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, LOADED }

        /**
         * load moves this to RUNNING only from PENDING. A loader set to CANCELLED before load
         * still reads the header but adds no tracks and stays CANCELLED.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: read from the first line by load, and set to the current
         * time by save.
         */
        long timestamp;
        private String id;
        private String name;
        private String source;
        private String format;
        private String category;
        private String options;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistLoader() {
        }

        /**
         * Copies the playlist's fields and tracks so they can be written by save. The state stays
         * PENDING.
         */
        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            source = playlist.source;
            format = playlist.format;
            category = playlist.category;
            options = playlist.options;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when reading
         * fails. Content that cannot be read as a playlist ends in FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // For a missing file, openFileInput throws FileNotFoundException before the state
            // leaves PENDING.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                if (state == LoadState.PENDING) {
                    state = LoadState.RUNNING;
                }
                // Seven lines make up the header: the timestamp and six fields. A file that ends
                // before all seven leaves FAILED with every field unset.
                String[] header = new String[7];
                for (int i = 0; i < header.length; i++) {
                    header[i] = reader.readLine();
                    if (header[i] == null) {
                        state = LoadState.FAILED;
                        return;
                    }
                }
                // A first line that is not a number throws NumberFormatException, which the catch
                // below turns into FAILED.
                timestamp = Long.parseLong(header[0]);
                id = header[1];
                name = header[2];
                source = header[3];
                format = header[4];
                category = header[5];
                options = header[6];
                String line;
                while (!isCancelled() && ((line = reader.readLine()) != null)) {
                    // The limit -1 keeps empty fields, so "a.mp3\t\t\t" gives four fields, three
                    // of them empty. An empty line, or one with three or five fields, ends the
                    // load as FAILED and keeps the tracks already added.
                    String[] fields = line.split("\t", -1);
                    if (fields.length != 4) {
                        state = LoadState.FAILED;
                        return;
                    }
                    tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
                }
                // Only RUNNING advances to LOADED. A cancel during the loop keeps CANCELLED along
                // with the tracks read so far.
                if (state == LoadState.RUNNING) {
                    state = LoadState.LOADED;
                }
            } catch (NumberFormatException e) {
                state = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // The timestamp is set before writing, so this loader's field matches the first line
            // of the file.
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // Null fields are written as empty lines and read back as "", not null.
                writer.write(timestamp + "\n" + text(id) + "\n" + text(name) + "\n" + text(source) + "\n"
                        + text(format) + "\n" + text(category) + "\n" + text(options) + "\n");
                for (Track track : tracks) {
                    writer.write(text(track.file) + "\t" + text(track.title) + "\t" + text(track.description)
                            + "\t" + text(track.trackType) + "\n");
                }
            }
        }

        private static String text(String value) {
            return (value != null) ? value : "";
        }
    }

    /**
     * Builds a playlist with one track per file, taking the title, description and track type
     * at the same index ("" where an array is shorter).
     */
    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, CANCELLED, EXPANDED }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four are set directly by the caller before build; otherwise the built playlist has
         * them null.
         */
        String source;
        String format;
        String category;
        String options;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Appends to the tracks, so a second call adds a second set. For example, files {a, b}
         * with titles {t} gives (a, t) and (b, ""). Returns this so build() can follow.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel from another thread takes
            // effect at the next iteration.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, name, source, format, category, options, tracks);
        }

        private static String at(String[] values, int i) {
            return (i < values.length) ? values[i] : "";
        }
    }
}
