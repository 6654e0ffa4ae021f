/*
 * Shows the status of a firmware update for an MCU on a serial port. onCreate sets up the port
 * through UsartUtil, starts receiving with the listener, and wires three buttons to the version,
 * update and debug requests. Answers come back only through the listener, whose callbacks may
 * arrive on another thread. Each callback fills in a string resource and passes it to show, which
 * moves the text onto the UI thread. onDestroy stops receiving before it closes the port.
 */
package com.eldetix.firmwareupdate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.eldetix.usart_util.UsartUtil;

public class MainActivity extends Activity {

    // 串口工具
    private UsartUtil mUsartUtil;
    // 状态显示
    private TextView mTvStatus;

    // 升级回调--由串口接收线程调用，切回UI线程显示
    // (不由 Activity 直接实现: 回调 onStart() 会覆盖 Activity 的生命周期 onStart())
    private final UpgradeListener mUpgradeListener = new UpgradeListener() {
        @Override
        public void onStart() {
            show(getString(R.string.update_start));
        }

        @Override
        public void onProgress(int percent) {
            // The percent is put into the update_progress resource, so 33 is shown as 升级进度：33%.
            show(getString(R.string.update_progress, percent));
        }

        @Override
        public void onSuccess() {
            show(getString(R.string.update_success));
        }

        @Override
        public void onFailed() {
            show(getString(R.string.update_failed));
        }

        @Override
        public void onTimeout() {
            show(getString(R.string.update_timeout));
        }

        @Override
        public void onMCUReseting() {
            show(getString(R.string.mcu_reseting));
        }

        @Override
        public void onVersion(String version) {
            show(getString(R.string.mcu_version, version));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTvStatus = findViewById(R.id.tv_status);

        // The port is set up before receiving starts with the listener, and only then can the
        // buttons send requests.
        mUsartUtil = new UsartUtil(this);
        mUsartUtil.initSerialPort();
        mUsartUtil.openReceive(mUpgradeListener);

        findViewById(R.id.btn_version).setOnClickListener(v -> mUsartUtil.sendRequestVersion());
        findViewById(R.id.btn_update).setOnClickListener(v -> mUsartUtil.sendUpdateRequest());
        findViewById(R.id.btn_debug).setOnClickListener(v -> mUsartUtil.sendDebug());
    }

    private void show(final String text) {
        // setText must run on the UI thread. runOnUiThread runs it at once when called there, and
        // otherwise posts it to the main looper.
        runOnUiThread(() -> mTvStatus.setText(text));
    }

    @Override
    protected void onDestroy() {
        // Receiving stops before the port closes, which is the reverse of the order in onCreate.
        mUsartUtil.closeReceive();
        mUsartUtil.closeSerialPort();
        super.onDestroy();
    }
}
