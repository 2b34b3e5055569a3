package com.zaldenex.freemusic2018tiuk;

/** How the audio service plays; the screens send the ordinal (0, STREAM). */
enum PlayerType {
    STREAM,
    PODCAST
}
