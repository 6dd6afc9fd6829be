/*
 * Stand-in for Tencent iLive SDK's ILiveSpeedTestManager: times UDP round trips to an echo socket
 * it opens on this machine's loopback, on a background thread, and reports them on the main
 * looper (local, in-process).
 */
package com.tencent.ilivesdk.tools.speedtest;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

public class ILiveSpeedTestManager {

    private static final int PROBES = 10;
    private static final int TIMEOUT_MS = 1000;
    private static final int VIDEO_PACKET = 1200, AUDIO_PACKET = 160;
    private static final ILiveSpeedTestManager INSTANCE = new ILiveSpeedTestManager();

    private volatile Thread running;

    public static ILiveSpeedTestManager getInstance() {
        return INSTANCE;
    }

    public void requestSpeedTest(final ILiveSpeedTestRequestParam param, final ILiveSpeedTestCallback callback) {
        stopSpeedTest();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                measure(param, callback);
            }
        }, "ILiveSpeedTest");
        running = thread;
        thread.start();
    }

    /**
     * Ends the running test; none of its callbacks follow.
     */
    public void stopSpeedTest() {
        Thread thread = running;
        running = null;
        if (thread != null) thread.interrupt();
    }

    private void measure(ILiveSpeedTestRequestParam param, final ILiveSpeedTestCallback callback) {
        final Thread self = Thread.currentThread();
        DatagramSocket echo = null;
        DatagramSocket client = null;
        try {
            // Probes never leave this machine, so the times show only loopback delay, unlike the
            // real SDK, whose speed test measures the path to remote servers.
            echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            client = new DatagramSocket();
            client.setSoTimeout(TIMEOUT_MS);
            startEcho(echo);
            final ILiveServerInfo server = new ILiveServerInfo(echo.getLocalAddress().getHostAddress(), echo.getLocalPort());
            post(self, new Runnable() {
                @Override
                public void run() {
                    callback.onStart(Collections.singletonList(server));
                }
            });
            byte[] probe = new byte[param.callType == 1 ? VIDEO_PACKET : AUDIO_PACKET];
            byte[] reply = new byte[probe.length];
            long total = 0;
            int received = 0;
            for (int i = 0; i < PROBES && running == self; i++) {
                probe[0] = (byte) i;
                long start = System.nanoTime();
                int rtt = -1;
                client.send(new DatagramPacket(probe, probe.length, echo.getLocalAddress(), echo.getLocalPort()));
                try {
                    DatagramPacket packet = new DatagramPacket(reply, reply.length);
                    do {
                        client.receive(packet);
                    } while (reply[0] != probe[0]);
                    rtt = (int) ((System.nanoTime() - start) / 1000000);
                    total += rtt;
                    received++;
                } catch (SocketTimeoutException e) {
                    // lost probe
                }
                final int progress = (i + 1) * 100 / PROBES;
                final int result = rtt;
                post(self, new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(server, progress, result);
                    }
                });
            }
            final ILiveSpeedTestResult result = new ILiveSpeedTestResult(received == 0 ? -1 : (int) (total / received));
            post(self, new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(Collections.singletonList(result));
                }
            });
        } catch (final IOException e) {
            post(self, new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, e.toString());
                }
            });
        } finally {
            if (client != null) client.close();
            if (echo != null) echo.close();
        }
    }

    private static void startEcho(final DatagramSocket socket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[VIDEO_PACKET];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        socket.send(packet);
                    }
                } catch (IOException e) {
                    // socket closed: the test is over
                }
            }
        }, "ILiveSpeedTestEcho");
        thread.setDaemon(true);
        thread.start();
    }

    private void post(final Thread owner, final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running == owner) r.run();
            }
        });
    }
}
