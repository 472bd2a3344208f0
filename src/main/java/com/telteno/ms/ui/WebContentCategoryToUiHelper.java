/*
 * Builds, when constructed, a fixed ordered list of fourteen web content category entries, and the
 * order of the add calls is the order of the list. Each entry pairs a main category with its label
 * and icon taken from the given context's resources. Some entries also carry extra categories,
 * such as abortion, cults, occults and self-harm under disturbing, so one entry stands for several
 * categories.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.ui.IconCheckBoxListAdapter.WebCategoryListItem;

import java.util.ArrayList;
import java.util.List;

public class WebContentCategoryToUiHelper {

    /**
     * Package-private and filled only by the constructor; each instance builds its own list.
     */
    final List<WebCategoryListItem> items = new ArrayList<WebCategoryListItem>();
    
    /**
     * Reads every string and drawable right away, so the context's resources must be available
     * when this is constructed.
     */
    public WebContentCategoryToUiHelper(Context context) {
        final Resources resources = context.getResources();

        items.add(new WebCategoryListItem(
            OrspCategory.ADULT,
            resources.getString(R.string.htmltext_web_content_category_adult),
            resources.getDrawable(R.drawable.icon_webfilter_adult)));
    
        items.add(new WebCategoryListItem(
            OrspCategory.DRUGS,
            resources.getString(R.string.htmltext_web_content_category_drugs),
            resources.getDrawable(R.drawable.icon_webfilter_drugs)));
    
        items.add(new WebCategoryListItem(
            OrspCategory.ALCOHOL_AND_TOBACCO,
            resources.getString(R.string.htmltext_web_content_category_alcohol_and_tobacco),
            resources.getDrawable(R.drawable.icon_webfilter_alcohol_tobacco)));
    
        // The categories after the icon are grouped under the disturbing entry instead of getting
        // rows of their own.
        items.add(new WebCategoryListItem(
            OrspCategory.DISTURBING,
            resources.getString(R.string.htmltext_web_content_category_disturbing),
            resources.getDrawable(R.drawable.icon_webfilter_disturbing),
            OrspCategory.ABORTION,
            OrspCategory.CULTS,
            OrspCategory.OCCULTS,
            OrspCategory.SELFHARM));
    
        items.add(new WebCategoryListItem(
            OrspCategory.GAMBLING,
            resources.getString(R.string.htmltext_web_content_category_gambling),
            resources.getDrawable(R.drawable.icon_webfilter_gambling)));
    
        // Hacking and warez are grouped with illegal; the hate, weapons, shopping, blogs and chat
        // entries below likewise carry one extra category each.
        items.add(new WebCategoryListItem(
            OrspCategory.ILLEGAL,
            resources.getString(R.string.htmltext_web_content_category_illegal),
            resources.getDrawable(R.drawable.icon_webfilter_illigal),
            OrspCategory.HACKING,
            OrspCategory.WAREZ));
    
        items.add(new WebCategoryListItem(
            OrspCategory.HATE,
            resources.getString(R.string.htmltext_web_content_category_hate),
            resources.getDrawable(R.drawable.icon_webfilter_hate),
            OrspCategory.VIOLENCE));
    
        items.add(new WebCategoryListItem(
            OrspCategory.WEAPONS,
            resources.getString(R.string.htmltext_web_content_category_weapons),
            resources.getDrawable(R.drawable.icon_webfilter_weapons),
            OrspCategory.MILITARY));
    
        items.add(new WebCategoryListItem(
            OrspCategory.DATING,
            resources.getString(R.string.htmltext_web_content_category_dating),
            resources.getDrawable(R.drawable.icon_webfilter_dating)));
    
        items.add(new WebCategoryListItem(
            OrspCategory.SHOPPING,
            resources.getString(R.string.htmltext_web_content_category_shopping),
            resources.getDrawable(R.drawable.icon_webfilter_shopping),
            OrspCategory.AUCTIONS));
    
        items.add(new WebCategoryListItem(
            OrspCategory.BLOGS,
            resources.getString(R.string.htmltext_web_content_category_blogs),
            resources.getDrawable(R.drawable.icon_webfilter_blogs), 
            OrspCategory.NEWS));
    
        items.add(new WebCategoryListItem(
            OrspCategory.CHAT,
            resources.getString(R.string.htmltext_web_content_category_chat),
            resources.getDrawable(R.drawable.icon_webfilter_chat),
            OrspCategory.FORUM));
    
        items.add(new WebCategoryListItem(
            OrspCategory.SOCIAL_NETWORKING,
            resources.getString(R.string.htmltext_web_content_category_social_networking),
            resources.getDrawable(R.drawable.icon_webfilter_social_networking)));

        // Unknown is added last, so it is always the final item.
        items.add(new WebCategoryListItem(
            OrspCategory.UNKNOWN,
            resources.getString(R.string.htmltext_web_content_unknown),
            resources.getDrawable(R.drawable.icon_webfilter_unknown)));

    }

}
