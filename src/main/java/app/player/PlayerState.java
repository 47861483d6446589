package app.player;

/**
 * Playing and seeking each have CLEAR and SHOW variants, so checks must test both.
 */
public enum PlayerState {

    //空闲
    PLAYER_STATE_IDLE,

    //准备加载
    PLAYER_STATE_PREPARING,

    //准备好
    PLAYER_STATE_PREPARED,

    //播放中(无显示)
    PLAYER_STATE_PLAYING_CLEAR,

    //播放中(显示)
    PLAYER_STATE_PLAYING_SHOW,

    //暂停中
    PLAYER_STATE_PAUSED,

    //跳转中(无显示)
    PLAYER_STATE_SEEKING_CLEAR,

    //跳转中(显示)
    PLAYER_STATE_SEEKING_SHOW,

    //停止
    PLAYER_STATE_STOPPED,

    //播放完成
    PLAYER_STATE_COMPLETED,

    //异常
    PLAYER_STATE_ERROR

}
