/*
 * Builds the Comscore clip labels for one video in the constructor, from its MMS statistics,
 * playback flags, player settings and caller-supplied labels; get returns that same map for use as
 * content metadata.
 */
package se.norsazo.player.statistics;

import java.util.HashMap;
import java.util.Map;

import se.norsazo.player.model.MmsStatistics;
import se.norsazo.player.model.Video;

class ComscoreClipLabels {

    private HashMap<String, String> clipLabels = new HashMap<>();

    ComscoreClipLabels(Video video, boolean audioOnly, boolean autoplaying, String playerbaseName, String statsMmsClientNr, String statsMmsSubSite, Map<? extends String, ? extends String> customLabels, String mmsValues) {
        MmsStatistics mmsStatistics = video.getMmsStatistics();
        clipLabels.put("ns_st_pr", mmsStatistics.get_ns_st_pr());
        clipLabels.put("ns_st_ep", mmsStatistics.get_ns_st_ep());

        clipLabels.put("ns_st_li",
                (video.isLive() || video.isSimulcast()) ? "1" : "0");

        clipLabels.put("ns_st_ty", audioOnly ? "audio" : "video" );
        clipLabels.put("ns_st_cl", getVideoDurationForComscoreAsString(video, mmsStatistics));
        clipLabels.put("mms_tid", mmsStatistics.get_mms_tid());

        clipLabels.put("mms_auto", (autoplaying) ? "yes" : "no");

        clipLabels.put("ns_st_mp", playerbaseName);

        clipLabels.put("ns_st_mv", "6.0.0.612.1");
        clipLabels.put("mms_clnr", statsMmsClientNr);
        clipLabels.put("mms_subsite", statsMmsSubSite);

        // Custom labels go in after the fixed keys, so a custom entry can overwrite any of them,
        // but mms_values is set afterwards and always wins.
        clipLabels.putAll(customLabels);

        clipLabels.put("mms_values", mmsValues);

    }

    /**
     * Live and simulcast clips report 0. Otherwise the statistics value is used unless it is
     * empty, in which case the content duration is scaled by 1000: 95 becomes "95000", and -1
     * gives "0".
     */
    private String getVideoDurationForComscoreAsString(Video video, MmsStatistics stats) {
        if (video.isLive() || video.isSimulcast()) {
            return "0";
        } else if (stats.get_ns_st_cl().isEmpty()) {
            if (video.getContentDuration() == -1) {
                return "0";
            } else {
                return Integer.valueOf(video.getContentDuration() * 1000).toString();
            }
        } else {
            return stats.get_ns_st_cl();
        }
    }


    HashMap<String, String> get() {
        return clipLabels;
    }


}
