package com.naver.glink.android.sdk.api.response;

import com.naver.glink.android.sdk.api.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the photos or videos of the cafe, newest first.
 */
public class AllMediaResponse extends Response {
    public List<ArticleMedia> medias = new ArrayList<>();
    public boolean            isLastPage;
    public int                totalCount;
}
