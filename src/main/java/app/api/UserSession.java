package app.api;

/**
 * 用户会话
 */
public interface UserSession {

    /**
     * 设置所选播放器
     */
    void setSelectPlayer(int selectPlayer);

    /**
     * 获取上次的栏目 id
     */
    int getColumnId();


    /**
     * 设置频道数据
     */
    void setChannelBean(String channelBean);

    /**
     * 获取用户 token
     */
    String getToken();


    /**
     * 设置上次的频道 id
     */
    void setChannelId(int channelId);

    /**
     * 获取上次的频道 id
     */
    int getChannelId();


    /**
     * 设置上次的栏目 id
     */
    void setColumnId(int columnId);

    /**
     * 获取所选播放器
     */
    int getSelectPlayer();

    /**
     * 设置用户 token
     */
    void setToken(String token);

    /**
     * 获取频道数据
     */
    String getChannelBean();

}
