package se.norsazo.player.exoplayer;

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

/**
 * The DASH manifest parser of the player's media sources. The streams need nothing beyond
 * ExoPlayer's own parsing.
 */
class SVTDashManifestParser extends DashManifestParser {
}
