/*
 * Both totals arrive as strings, so showing or comparing them needs a parse, and either is null if
 * its key is missing.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * U_COUNTER: the numbers shown on the GM and group-page rows.
 */
public class ModelGroupCounter {

    @SerializedName("total_gm")
    private String totalGM;
    @SerializedName("total_group_page")
    private String totalGroupPage;

    public String getTotalGM() {
        return totalGM;
    }

    public String getTotalGroupPage() {
        return totalGroupPage;
    }
}
