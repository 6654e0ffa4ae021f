/*
 * Runs a firmware upgrade of an MCU over a serial port: initSerialPort opens the device,
 * openReceive starts a background thread that reads the MCU's replies, and public methods send
 * version, debug and upgrade-request frames. Every frame starts with 0x5A 0xA5, carries its total
 * length little-endian in bytes 2 and 3, and ends with the XOR of all bytes before it. The receive
 * thread acts as a state machine: a "ready" answer sets isUpdating and starts sending the firmware
 * file from internal storage in 2048-byte packets, each acknowledgement triggers the next packet
 * or a resend, and results go to the UpgradeListener. The flags and the sendData buffer are shared
 * by the receive thread and the public send methods, and initSerialPort must run first or the send
 * methods return and the receive loop finds nothing to read.
 */
package com.eldetix.usart_util;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.eldetix.firmwareupdate.UpgradeListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class UsartUtil {

    /* 设备串口名称--由系统属性 usart.port 设置 */
    public final static String DEV_SERIAL_PORT = System.getProperty("usart.port", "");
    /* 波特率 */
    public static final int BAUDRATE = 57600;

    // 更新固件名，存放于内部存储
    public static final String FIRMWARE_NAME = "T3_Controller.bin";

    // 用于串口输出的日志TAG
    private static final String TAG = "UsartUtil";

    // 串口
    private SerialPort mSerialPort = null;
    // 输入
    private InputStream mInputStream = null;
    // 输出
    private OutputStream mOutputStream = null;
    // 缓冲输入流
    private BufferedInputStream mBufferedInputStream = null;
    // 串口接收线程标志
    private volatile boolean isReceiving = false;
    // 固件更新中标志
    private boolean isUpdating = false;
    // MCU 在线标志
    public boolean MCUOnLine = false;
    // 补发标志
    private boolean packetCheckError = false;
    // 所有包发送结束标志
    private boolean packetSendFinish = false;
    // 总包个数
    private byte totalPackageNum = 0;
    // 当前包的编号
    private byte currentPackageNum = 0;
    // 固件大小
    private int FirmwareSize = 0;
    // 发送数据字节
    private byte sendData[] = new byte[PACKAGE_SIZE + 6];
    // 当前发送的有效数据字节
    private int currentPacketSize;
    // 接收数据字节--协议中最短的回复为7字节
    private byte rcvData[] = new byte[7];
    // 通讯过程中，偶尔会接收到不相干的数据字节--用于丢弃
    private byte uselessData[] = new byte[128];

    // 接收数据协议
    private static final byte DATA_HEAD1 = 0x5A;     // 协议头1
    /**
     * Values above 0x7F need the byte cast, and received bytes are compared as the same signed
     * values, so 0xA5 on the wire matches this constant.
     */
    private static final byte DATA_HEAD2 = (byte) 0xA5;     // 协议头2
    private static final byte DATA_CMD_UPDATE_REQUEST = (byte) 0X80;     // 升级请求
    private static final byte DATA_CMD_UPDATE_ANSWER = (byte) 0X8F;     // 请求回复
    private static final byte DATA_CMD_UPDATE_ERROR = (byte) 0XEE;     // MCU错误
    private static final byte DATA_CMD_UPDATE_RESULT = (byte) 0XFF;     // 升级结果
    private static final byte DATA_CMD_UPDATE_FINISH = (byte) 0XF0;     // 升级结束
    /**
     * Several status constants share 0x00 or 0x01, so the meaning of byte 5 depends on the command
     * in byte 4 and on whether isUpdating is set.
     */
    private static final byte DATA_UPDATE_TIMEOUT = 0X00;     // MCU超时
    private static final byte DATA_UPDATE_READY = 0X01;     // MCU就绪
    private static final byte DATA_UPDATE_RESETING = 0X00;     // MCU复位中
    private static final byte DATA_PACKET_SUCCESS = 0X01;     // MCU接收单元包成功
    private static final byte DATA_CHECK_ERROR = 0X02;     // MCU接收单元包校验错误
    private static final byte DATA_UPDATE_SUCCESS = 0X01;     // MCU接收完整包成功
    private static final byte DATA_UPDATE_FAILED = 0X00;     // MCU接收完整包失败

    // 包大小
    private static final int PACKAGE_SIZE = 2048;

    // 升级回调监听
    UpgradeListener mUpgradeListener;
    //  上下文
    private Context mContext;

    /**
     * The context is used only to open the firmware file from the app's internal storage in
     * sendUpdateRequest.
     */
    public UsartUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 初始化串口
     */
    public void initSerialPort() {
        try {
            // If opening fails the exception is only printed and the streams stay null, so the
            // send methods return early and the receive loop keeps polling without reading.
            mSerialPort = new SerialPort(new File(DEV_SERIAL_PORT), BAUDRATE, 0);
            // Buffered so that mark and reset work, which the receive thread needs to peek at a
            // frame header without consuming it.
            mInputStream = new BufferedInputStream(mSerialPort.getInputStream());
            mOutputStream = mSerialPort.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // Cleared first; the flag is volatile, so the receive thread sees it at its next loop
        // check and stops.
        isReceiving = false;
        // 关闭串口
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        // 关闭输入流
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            // 关闭输出流
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            // 关闭缓冲输入流
            if (mBufferedInputStream != null) {
                // This is the firmware file stream; once it is closed and nulled, the next
                // sendUpdateRequest reopens the file from its first byte.
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动接收
     *
     * @param mUpgradeListener 升级回调监听
     */
    public void openReceive(UpgradeListener mUpgradeListener) {
        // Each call starts a separate thread; all such threads loop on the same isReceiving flag
        // and read the same input stream.
        this.mUpgradeListener = mUpgradeListener;
        isReceiving = true;
        new ReceiveThread().start();
    }

    /**
     * 关闭接收
     */
    public void closeReceive() {
        // Only stops the thread after its current pass; the serial port and streams stay open
        // until closeSerialPort.
        isReceiving = false;
    }

    /**
     * 串口接收线程
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (isReceiving) {
                try {
                    // available() does not block; when nothing is waiting, or the port is closed,
                    // the loop retries at once.
                    int size = mInputStream != null ? mInputStream.available() : 0;
                    if (size > 0) {
                        // 按帧头中的长度接收一帧: 未收全时等待后续字节，多帧相连时只取第一帧
                        byte[] head = new byte[4];
                        // Peek at up to 4 header bytes, then reset so the whole frame can still be
                        // read from its start below.
                        mInputStream.mark(4);
                        int headSize = mInputStream.read(head, 0, Math.min(size, 4));
                        mInputStream.reset();
                        // A buffer is taken as a frame start if the first byte matches and either
                        // only one byte has arrived or the second byte matches too.
                        if (head[0] == DATA_HEAD1 && (headSize < 2 || head[1] == DATA_HEAD2)) {
                            // Until 4 bytes are present the length is assumed to be 7, the
                            // shortest reply; otherwise bytes 2 and 3 give it, e.g. 0x09 0x00 is 9
                            // and 0x06 0x08 is 2054.
                            int length = headSize < 4 ? 7 : (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
                            // The frame is incomplete, e.g. 5 of 7 bytes, so nothing is read and
                            // the bytes wait in the buffer for the next poll.
                            if (size < length) {
                                continue;
                            }
                            // When frames arrive back to back, only the first is read, e.g. 16
                            // bytes made of a 7-byte reply and a 9-byte version frame give size 7
                            // now and 9 on the next pass.
                            if (length >= 7) {
                                size = length;
                            }
                        }
                        if (size == 7) {
                            // 实际接收了7个字节，用缓冲区接收，需要用7个字节接收
                            mInputStream.read(rcvData);
                            Log.d(TAG, Arrays.toString(rcvData));
                            // 先判断升级标志
                            if (isUpdating) {
                                // 判断有效性
                                if (rcvData[0] != DATA_HEAD1 || rcvData[1] != DATA_HEAD2) {
                                    // While updating, a 7-byte frame with a wrong header makes the
                                    // host send the finish command.
                                    sendUpdateFinish();
                                } else {
                                    // 长度字节符合
                                    if (rcvData[2] == 0x07 && rcvData[3] == 0x00) {
                                        // 单元包的回复
                                        if (rcvData[4] >= 0x00 && rcvData[4] < 0x7F) {
                                            // Byte 4 below 0x7F is taken as the number of the
                                            // packet being acknowledged, and byte 5 as its status.
                                            switch (rcvData[5]) {
                                                case DATA_CHECK_ERROR:
                                                    if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                        // Marks a resend so sendFirmwarePackage writes the
                                                        // packet still in sendData instead of reading the
                                                        // next chunk; packetSendFinish is cleared because
                                                        // the failed packet may have been the last one.
                                                        packetCheckError = true;
                                                        packetSendFinish = false;
                                                        sendFirmwarePackage();
                                                    }
                                                    break;
                                                case DATA_PACKET_SUCCESS:
                                                    if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                        /* 提示: 向UI更新进度 */
                                                        int percent = currentPackageNum * 100 / totalPackageNum;
                                                        mUpgradeListener.onProgress(percent);
                                                        // Once the last packet is acknowledged the finish
                                                        // command goes out, and the MCU answers with a
                                                        // result frame handled below.
                                                        if (!packetSendFinish) {
                                                            sendFirmwarePackage();
                                                        } else {
                                                            sendUpdateFinish();
                                                        }
                                                    }
                                                    break;
                                                case DATA_UPDATE_TIMEOUT:
                                                    // 超时
                                                    mUpgradeListener.onTimeout();
                                                    // 升级结束//  退出升级
                                                    isUpdating = false;
                                                    packetSendFinish = false;
                                                    // Resetting the counter and closing the firmware
                                                    // stream makes the next upgrade request start again
                                                    // from the first packet.
                                                    currentPackageNum = 0;
                                                    // 关闭输入流
                                                    if (mBufferedInputStream != null) {
                                                        mBufferedInputStream.close();
                                                        mBufferedInputStream = null;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // Byte 4 of 0x7F and above is not a packet number;
                                            // only the result command is acted on here.
                                            if (rcvData[4] == DATA_CMD_UPDATE_RESULT) {
                                                switch (rcvData[5]) {
                                                    case DATA_UPDATE_READY:
                                                        Log.d(TAG, "");
                                                        // The listener hears of success before UpdateFinish
                                                        // closes the port; closeSerialPort also clears
                                                        // isReceiving, so this thread leaves its loop
                                                        // afterwards.
                                                        mUpgradeListener.onSuccess();
                                                        //  关闭串口
                                                        UpdateFinish();
                                                        // 升级结束//  退出升级
                                                        isUpdating = false;
                                                        // Clearing MCUOnLine lets the next 9-byte version
                                                        // reply be reported to the listener again.
                                                        MCUOnLine = false;
                                                        packetSendFinish = false;
                                                        currentPackageNum = 0;
                                                        break;
                                                    case DATA_UPDATE_TIMEOUT:
                                                        Log.d(TAG, "");
                                                        // Failure leaves the serial port open, so a new
                                                        // request can be sent without calling initSerialPort
                                                        // again.
                                                        mUpgradeListener.onFailed();
                                                        // 升级结束//  退出升级
                                                        isUpdating = false;
                                                        packetSendFinish = false;
                                                        currentPackageNum = 0;
                                                        // 关闭输入流
                                                        if (mBufferedInputStream != null) {
                                                            mBufferedInputStream.close();
                                                            mBufferedInputStream = null;
                                                        }
                                                        break;
                                                    case DATA_CHECK_ERROR:
                                                        // The MCU reported a checksum error on the finish
                                                        // command, so it is sent again.
                                                        sendUpdateFinish();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    } else {
                                        sendUpdateFinish();
                                    }
                                }
                            } else {  // 未在升级中
                                // 判断有效性
                                if (rcvData[0] == DATA_HEAD1 && rcvData[1] == DATA_HEAD2) {
                                    // 长度字节符合
                                    if (rcvData[2] == 0x07 && rcvData[3] == 0x00) {
                                        // Outside an update only the answer to an upgrade request
                                        // is acted on.
                                        if (rcvData[4] == DATA_CMD_UPDATE_ANSWER) {
                                            // MCU请求回复
                                            switch (rcvData[5]) {
                                                case DATA_UPDATE_READY:
                                                    if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                        // Set before the first packet goes out so its
                                                        // acknowledgement is parsed by the update branch;
                                                        // this relies on sendUpdateRequest having opened the
                                                        // firmware stream and set totalPackageNum.
                                                        isUpdating = true;
                                                        Log.d(TAG, "提示: MCU已准备好更新，即将发送固件");
                                                        mUpgradeListener.onStart();
                                                        // 发送固件更新包
                                                        sendFirmwarePackage();
                                                    }
                                                    break;
                                                case DATA_UPDATE_RESETING:
                                                    if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                        Log.d(TAG, "提示: MCU在线,正在复位...");
                                                        mUpgradeListener.onMCUReseting();
                                                        MCUOnLine = true;
                                                        // This thread sleeps, so no reply is processed
                                                        // during the 500 ms before the request is repeated;
                                                        // an interrupt is caught at the end of the loop.
                                                        Thread.sleep(500);
                                                        // 发送升级请求
                                                        sendUpdateRequest();
                                                    }
                                                    break;
                                                case DATA_CHECK_ERROR:
                                                    if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                        Log.d(TAG, "");
                                                        // The request is repeated only after the MCU has
                                                        // once reported that it is resetting.
                                                        if (MCUOnLine) {
                                                            sendUpdateRequest();
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            // 特殊情况
                            if (MCUOnLine) {
                                // Runs after either branch above: an MCU error frame aborts a
                                // running update and closes the firmware stream, without a
                                // listener call.
                                if (rcvData[0] == DATA_HEAD1 && rcvData[1] == DATA_HEAD2) {
                                    // 长度字节符合
                                    if (rcvData[2] == 0x07 && rcvData[3] == 0x00) {
                                        // MCU错误
                                        if (rcvData[4] == DATA_CMD_UPDATE_ERROR) {
                                            if (isUpdating) {
                                                // 升级结束//  退出升级
                                                isUpdating = false;
                                                packetSendFinish = false;
                                                currentPackageNum = 0;
                                                // 关闭输入流
                                                if (mBufferedInputStream != null) {
                                                    mBufferedInputStream.close();
                                                    mBufferedInputStream = null;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (size == 9) {
                            // 接收版本
                            byte[] versionData = new byte[9];
                            mInputStream.read(versionData);
                            Log.d(TAG, Arrays.toString(versionData));
                            // Version replies reach the listener only while MCUOnLine is false,
                            // that is before a reset answer or after a successful upgrade.
                            if (!MCUOnLine) {
                                // MCU 版本回复
                                if (versionData[0] == DATA_HEAD1 && versionData[1] == DATA_HEAD2) {
                                    if (versionData[2] == 0x09 && versionData[3] == 0x00) {
                                        if (versionData[4] == (byte) 0XFE) {
                                            if (versionData[8] == XORChecksum(versionData, 8)) {
                                                // Each byte is printed as a signed decimal, e.g.
                                                // bytes 1, 2, 10 give "1.2.10".
                                                String version = versionData[5] + "." + versionData[6] + "." + versionData[7];
                                                mUpgradeListener.onVersion(version);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Bytes that form no 7- or 9-byte frame are dropped, at most 128 per
                            // pass; any remainder is dropped on later passes.
                            mInputStream.read(uselessData, 0, Math.min(size, uselessData.length));
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Errors are only printed; the loop keeps running while isReceiving is true.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取需要校验的数据的异或校验和
     *
     * @param array  需要校验的数据
     * @param length 参与校验的字节数
     * @return 校验和
     */
    private byte XORChecksum(byte[] array, int length) {
        // XOR of the first length bytes; senders store it right after them, and receivers compare
        // it with the byte at that index.
        byte checksum = 0x00;
        for (int i = 0; i < length; i++) {
            checksum ^= array[i];
        }
        return checksum;
    }

    /**
     * 发送固件更新包
     */
    private void sendFirmwarePackage() {
        try {
            // 判断是否发送了全部包
            if (!packetSendFinish) {
                if (!packetCheckError) {
                    sendData[0] = DATA_HEAD1;
                    sendData[1] = DATA_HEAD2;
                    // The payload goes in after the 5 header bytes, and the returned count sets
                    // the frame size; at the end of the file this chunk can be shorter than 2048.
                    currentPacketSize = mBufferedInputStream.read(sendData, 5, PACKAGE_SIZE);
                    // The length counts header, payload and checksum: a 1000-byte chunk gives
                    // 1006, stored as 0xEE then 0x03; a full 2048-byte chunk gives 0x06 0x08.
                    sendData[2] = (byte) ((currentPacketSize + 6) % 256);
                    sendData[3] = (byte) ((currentPacketSize + 6) / 256);
                    sendData[4] = currentPackageNum;
                    sendData[currentPacketSize + 5] = XORChecksum(sendData, 5 + currentPacketSize);
                } else {
                    // sendData and currentPacketSize still hold the previous packet; the decrement
                    // cancels the increment below, so the packet number stays the same.
                    packetCheckError = false;
                    currentPackageNum--;
                }
                mOutputStream.write(sendData, 0, 6 + currentPacketSize);
                mOutputStream.flush();
                currentPackageNum++;
                // After the last packet is written the flag is set, so the next success
                // acknowledgement sends the finish command instead of another packet.
                if (currentPackageNum == totalPackageNum) {
                    packetSendFinish = true;
                }
                // Logs the number of the packet just written, one less than the counter.
                Log.d(TAG, String.valueOf(currentPackageNum - 1));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The listener is told of the failure, but the update flags are left as they were.
            mUpgradeListener.onFailed();
        }
    }

    /**
     * 向MCU发送升级请求
     */
    public void sendUpdateRequest() {
        try {
            // 串口未打开
            if (mOutputStream == null) {
                return;
            }
            // 打开内部存储中的固件文件
            if (mBufferedInputStream == null) {
                // The file is opened only when no stream is open; otherwise the open stream is
                // reused at its current position along with the size read earlier.
                mBufferedInputStream = new BufferedInputStream(mContext.openFileInput(FIRMWARE_NAME));
                FirmwareSize = mBufferedInputStream.available();
                Log.d(TAG, "onCreate: The update firmware file's size is " + FirmwareSize + " bytes");
            }
            // 设置包个数
            totalPackageNum = (FirmwareSize % PACKAGE_SIZE != 0) ? (byte) (FirmwareSize / PACKAGE_SIZE + 1) : (byte) (FirmwareSize / PACKAGE_SIZE);
            // 组帧发送
            sendData[0] = DATA_HEAD1;
            sendData[1] = DATA_HEAD2;
            sendData[2] = 0x07;
            sendData[3] = 0x00;
            sendData[4] = DATA_CMD_UPDATE_REQUEST;
            // The packet count goes to the MCU in the request so it knows how many packets to
            // expect.
            sendData[5] = totalPackageNum;
            sendData[6] = XORChecksum(sendData, 6);

            mOutputStream.write(sendData, 0, 7);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向MCU发送升级结束
     */
    private void sendUpdateFinish() {
        try {
            // Overwrites the first 7 bytes of sendData, the same buffer that holds the packet kept
            // for a resend.
            sendData[0] = DATA_HEAD1;
            sendData[1] = DATA_HEAD2;
            sendData[2] = 0x07;
            sendData[3] = 0x00;
            sendData[4] = DATA_CMD_UPDATE_FINISH;
            sendData[5] = 0x00;
            sendData[6] = XORChecksum(sendData, 6);

            mOutputStream.write(sendData, 0, 7);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求查询MCU的版本号
     */
    public void sendRequestVersion() {
        try {
            if (mOutputStream == null) {
                return;
            }
            byte[] data = new byte[]{DATA_HEAD1, DATA_HEAD2, 0x07, 0x00, (byte) 0XFE, 0x00, 0x00};
            // For this frame the XOR is 0x5A ^ 0xA5 = 0xFF, then ^ 0x07 = 0xF8, ^ 0x00 = 0xF8, ^
            // 0xFE = 0x06, ^ 0x00 = 0x06, so 0x06 is sent last.
            data[6] = XORChecksum(data, 6);
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求查询MCU上报的数据---调试用
     */
    public void sendDebug() {
        try {
            if (mOutputStream == null) {
                return;
            }
            // The receive thread logs any 7- or 9-byte reply before parsing it, and no branch
            // there acts on this command byte, so such replies only reach the log.
            byte[] data = new byte[]{DATA_HEAD1, DATA_HEAD2, 0x07, 0x00, (byte) 0XFD, 0x00, 0x00};
            data[6] = XORChecksum(data, 6);
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 升级结束
     */
    public void UpdateFinish() {
        // 关闭串口
        closeSerialPort();
    }

}
