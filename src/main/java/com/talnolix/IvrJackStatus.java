package com.talnolix;

/**
 * Reported in order: detecting, then recognized or unrecognized, and plug-out when unplugged.
 */
public enum IvrJackStatus
{
    /// <summary>
    /// 驱动程序正在检测设备。
    /// </summary>
    ijsDetecting, 

    /// <summary>
    /// 设备可能可用。
    /// </summary>
    ijsRecognized, 

    /// <summary>
    /// 设备不可用。
    /// </summary>
    ijsUnRecognized, 

    /// <summary>
    /// 设备被拔出。
    /// </summary>
    ijsPlugout
}
