/*
 * Test helpers shared by the player tests. Events records every VideoPlayerEvent a player emits
 * and answers counting and lookup queries over that record. build wires a player with a registry
 * for the given video API base URL, the playback parameters, the event recorder, a statistics
 * reporter and an optional analytics sink. idleUntil advances Robolectric's main looper in fixed
 * 10 ms steps until a condition holds or a budget runs out. Tests build a player, start playback,
 * then poll conditions read from Events with idleUntil.
 */
package se.norsazo.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.registry.DefaultVideoRegistry;
import se.norsazo.player.statistics.DefaultComscoreStatisticsReporter;
import se.norsazo.player.statistics.VideoPlayerStatsEvent;

/**
 * Builds players the way VideoPlayerActivity does, and drives the main looper's clock.
 */
final class PlayerTestSupport {

    static final class Events implements VideoPlayerEventListener {
        /**
         * A copy-on-write list, so that an event added from another thread while count, first,
         * last or typesWithout iterates never breaks that loop; each loop walks the snapshot taken
         * when it began.
         */
        final List<VideoPlayerEvent> list = new CopyOnWriteArrayList<>();

        @Override
        public void handle(VideoPlayerEvent event) {
            list.add(event);
        }

        int count(int type) {
            int n = 0;
            for (VideoPlayerEvent e : list) {
                if (e.getType() == type) n++;
            }
            return n;
        }

        VideoPlayerEvent first(int type) {
            for (VideoPlayerEvent e : list) {
                if (e.getType() == type) return e;
            }
            return null;
        }

        /**
         * Keeps overwriting on each match, so the result is the latest event of the type, or null
         * if there is none.
         */
        VideoPlayerEvent last(int type) {
            VideoPlayerEvent last = null;
            for (VideoPlayerEvent e : list) {
                if (e.getType() == type) last = e;
            }
            return last;
        }

        /** The event types in order, leaving out the given ones and repeats of the one before. */
        List<Integer> typesWithout(Integer... left) {
            List<Integer> types = new ArrayList<>();
            for (VideoPlayerEvent e : list) {
                // A repeat is judged against the last kept type, not the last event, so a left-out
                // type between two equal types merges them: events 0, 2, 1, 2, 1 with 2 left out
                // give [0, 1].
                if (!List.of(left).contains(e.getType())
                        && (types.isEmpty() || types.get(types.size() - 1) != e.getType())) {
                    types.add(e.getType());
                }
            }
            return types;
        }
    }

    static VideoPlayer build(Context context, String videoApi, Events events, List<VideoPlayerStatsEvent> stats,
                             boolean detailed, PlaybackParameters params) {
        VideoPlayerBuilder builder = new VideoPlayerBuilder(context)
                .setVideoRegistry(new DefaultVideoRegistry(videoApi, context))
                .setPlaybackParameters(params)
                .registerEventListener(events)
                .registerStatisticsReporter(new DefaultComscoreStatisticsReporter(context))
                .detailedPlayerAnalytics(detailed);
        // With null stats no analytics listener is registered; otherwise every analytics event is
        // appended to the caller's list in arrival order.
        if (stats != null) {
            builder.registerPlayerAnalyticsListener(stats::add);
        }
        return builder.build();
    }

    /** Advances the main looper's clock in 10 ms steps until done, for at most maxMillis of it. */
    static boolean idleUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        return idleUntil(done, maxMillis, 1);
    }

    /** As above, with sleepMillis of real time per step for work on real threads (e.g. a Timer). */
    static boolean idleUntil(BooleanSupplier done, long maxMillis, long sleepMillis) throws InterruptedException {
        // done is checked before each step, so a condition that is already true returns at once
        // without idling. The budget counts looper time, not wall time: maxMillis 5000 allows at
        // most 500 steps, each also sleeping sleepMillis of real time.
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(sleepMillis);
        }
        // Evaluated again after the loop, so the result is the final state whether the loop
        // stopped on the condition or on the budget.
        return done.getAsBoolean();
    }
}
