package com.norverex.djrelademicinta;

/**
 * Stand-in for the app's audio player, which is not part of this code: only the two static
 * hooks that the playlist manager calls. Each keeps the playlist it is given for the player.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
