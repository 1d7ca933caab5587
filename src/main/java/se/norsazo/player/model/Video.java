package se.norsazo.player.model;

import java.util.List;

/**
 * A video as the video API describes it. Gson fills the fields from the API's JSON; a video built
 * from a bare id carries only that id until the lookup completes.
 */
public class Video {

    private String svtId;
    private String programVersionId;
    private String programTitle;
    private String episodeTitle;
    /** In seconds; -1 when unknown. */
    private int contentDuration;
    private boolean live;
    private boolean simulcast;
    private List<VideoReference> videoReferences;
    private List<SubtitleReference> subtitleReferences;
    private ThumbnailReference thumbnailMap;
    private MmsStatistics mmsStatistics;

    public Video(String programVersionId) {
        this.programVersionId = programVersionId;
        this.svtId = "-1";
        this.contentDuration = -1;
    }

    public String getSvtId() {
        return svtId;
    }

    public String getProgramVersionId() {
        return programVersionId;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public int getContentDuration() {
        return contentDuration;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isSimulcast() {
        return simulcast;
    }

    public List<VideoReference> getVideoReferences() {
        return videoReferences;
    }

    public List<SubtitleReference> getSubtitleReferences() {
        return subtitleReferences;
    }

    public ThumbnailReference getThumbnailMap() {
        return thumbnailMap;
    }

    public MmsStatistics getMmsStatistics() {
        return mmsStatistics;
    }
}
