/*
 * Response whose data is one User, printed with code and msg.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.db.pojo.User;

public class UserResponse extends BaseHttpResponse {

    private User data;

    public User getData() {
        return data;
    }

    @Override
    public String toString() {
        return "UserResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
