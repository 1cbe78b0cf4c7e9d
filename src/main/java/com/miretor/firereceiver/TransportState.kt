/*
 * Playback states a media transport can report.
 */
package com.miretor.firereceiver

enum class TransportState {
    STOPPED,
    PLAYING,
    PAUSED,
}
