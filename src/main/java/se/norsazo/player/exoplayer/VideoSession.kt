/*
 * Pairs a video with a session id made from the creation time in milliseconds.
 */
package se.norsazo.player.exoplayer

import se.norsazo.player.model.Video

data class VideoSession(val video: Video,  val sessionId: String =  "${System.currentTimeMillis()}")
