/*
 * Gson-mapped media reply: the top-level data object holds a status string and a list of items,
 * each with a url and a duration.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaResponse {

    /**
     * Null when the reply lacks a data key, and list inside is likewise null when absent, so each
     * level needs a check.
     */
    @SerializedName("data")
    private MediaData data;

    public MediaData getData() {
        return data;
    }

    public class MediaData {
        @SerializedName("status")
        private String status;
        @SerializedName("list")
        private List<MediaItem> list;

        public List<MediaItem> getList() {
            return list;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * duration stays a string, so no numeric format or unit is checked here.
     */
    public class MediaItem {
        @SerializedName("url")
        private String url;
        @SerializedName("duration")
        private String duration;

        public String getDuration() {
            return duration;
        }

        public String getUrl() {
            return url;
        }
    }
}
