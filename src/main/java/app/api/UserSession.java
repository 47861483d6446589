package app.api;

/**
 * 用户会话
 */
public interface UserSession {

    /**
     * 设置用户级别
     */
    void setUserLevel(int userLevel);

    /**
     * 获取用户级别
     */
    int getUserLevel();


    /**
     * 设置昵称
     */
    void setNickname(String nickname);

    /**
     * 获取昵称
     */
    String getNickname();


    /**
     * 设置登录状态
     */
    void setLoginState(int state);

    /**
     * 获取登录状态
     */
    int getLoginState();


    /**
     * 设置vip状态值
     */
    void setVipState(int state);

    /**
     * 获取vip状态值
     */
    int getVipState();

    /**
     * 设置用户头像地址
     */
    void setAvatarUrl(String avatarUrl);

    /**
     * 获取用户头像地址
     */
    String getAvatarUrl();

}
