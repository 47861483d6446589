package com.zenvaria.fairy.util;

import com.zenvaria.dal.http.response.ChannelsResponse.ChannelBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder selector; both selections always return an empty list.
 */
public class ResultSelector {
    /**
     * Ignores the input, null included, and returns a new mutable empty list on every call.
     */
    public List<ChannelBean> selectPrimary(List<ChannelBean> all) { return new ArrayList<>(); }
    public List<ChannelBean> selectSecondary(List<ChannelBean> all) { return new ArrayList<>(); }
}
