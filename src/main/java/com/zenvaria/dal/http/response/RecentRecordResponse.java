/*
 * Adds no fields; it carries only what BaseHttpResponse declares.
 */
package com.zenvaria.dal.http.response;

public class RecentRecordResponse extends BaseHttpResponse {
}
