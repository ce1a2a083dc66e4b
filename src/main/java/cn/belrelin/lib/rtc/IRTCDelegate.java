package cn.belrelin.lib.rtc;

/**
 * 声网事件回调接口。
 */
public interface IRTCDelegate {

    /**
     * @param eventName 事件名
     * @param eventData 事件数据
     */
    void onEvent(String eventName, String eventData);
}
