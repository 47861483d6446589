package com.zenvaria.dal.http.response;

/**
 * 空响应
 */
public class EmptyResponse extends BaseHttpResponse {
}
