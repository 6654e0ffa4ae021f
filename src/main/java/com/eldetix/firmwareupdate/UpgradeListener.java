package com.eldetix.firmwareupdate;

/**
 * 升级回调监听，由 UsartUtil 的串口接收线程调用
 */
public interface UpgradeListener {
    // MCU已准备好，开始发送固件
    void onStart();

    // 升级进度（百分比）
    void onProgress(int percent);

    // 升级成功
    void onSuccess();

    // 升级失败
    void onFailed();

    // MCU超时
    void onTimeout();

    // MCU在线，正在复位
    void onMCUReseting();

    // MCU版本号
    void onVersion(String version);
}
