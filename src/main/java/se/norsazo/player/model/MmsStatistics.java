package se.norsazo.player.model;

/**
 * The MMS (Comscore) values the video API gives for a video, named as the labels they fill.
 * Values the JSON leaves out are empty.
 */
public class MmsStatistics {

    private String ns_st_pr = "";
    private String ns_st_ep = "";
    private String ns_st_cl = "";
    private String ns_st_pl = "";
    private String mms_tid = "";
    private String svt_content_type = "";

    public String get_ns_st_pr() {
        return ns_st_pr;
    }

    public String get_ns_st_ep() {
        return ns_st_ep;
    }

    public String get_ns_st_cl() {
        return ns_st_cl;
    }

    public String get_ns_st_pl() {
        return ns_st_pl;
    }

    public String get_mms_tid() {
        return mms_tid;
    }

    public String get_svt_content_type() {
        return svt_content_type;
    }
}
