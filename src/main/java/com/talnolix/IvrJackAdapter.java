package com.talnolix;

/**
 * Callbacks are delivered from ReaderHandler, so they run on the thread whose looper created that
 * handler.
 */
public interface IvrJackAdapter
{
    /// <summary>
    /// 状态发生变化的时候调用。
    /// </summary>
    /// <param name="state"></param>
    public void onStatusChange(IvrJackStatus state);

    /// <summary>
    /// 读到一个标签的时候调用。
    /// </summary>
    /// <param name="epc"></param>
    public void onInventory(String epc);

    ///<summary>
    ///连接设备成功的时候调用。
    ///</summary>
    ///<param name="deviceid"></param>
    public void onConnect(String deviceid);

    ///<summary>
    ///断开设备的时候调用。
    ///</summary>
    public void onDisconnect();
}
