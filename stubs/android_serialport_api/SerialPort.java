/*
 * Stand-in for the android_serialport_api serial-port library: its served builds carry
 * Android-only native code that cannot load on the JVM Robolectric runs on. It opens the
 * device for reading and writing and sets the line raw at the given baud rate with stty.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * flags is ignored here, while the library passes it to its native open. The library's su
     * chmod step for an unreadable device is also left out.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        try {
            if (new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                    .inheritIO().start().waitFor() != 0) {
                throw new IOException("stty failed on " + device);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
