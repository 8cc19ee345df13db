/*
 * Runs one UDP round-trip test against the endpoint host and keeps a UdpResult for retrieveResult.
 * perform sends udp_packet_count datagrams, 20 by default, each carrying its sequence number and
 * send time. After each send, receive takes echoes until 50 ms pass with none; a final wait of up
 * to 2 s catches late echoes. Each echo's round trip is the current time minus the send time it
 * carries back.
 */
package sdk.collector.core.measurement.udp;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.config.AppBootstrap;
import app.measurement.Instruction;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.util.PrefsProvider;
import sdk.collector.core.endpoint.UrlProvider;

/** Routine task: datagrams 50 ms apart to the UDP echo server, echoes read until 2 s after the last. */
public class UdpTask extends Measurement {
    private transient UdpResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.UDP;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(Instruction instruction) {
        // Cleared first, so a failed run leaves null rather than the previous run's result.
        result = null;
        JSONObject settings = AppBootstrap.getInstance().config.settings.json;
        int count = settings.optInt("udp_packet_count", 20);
        List<Double> rtts = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress host = InetAddress.getByName(UrlProvider.create(PrefsProvider.Holder.INSTANCE).host());
            int port = settings.optInt("udp_port", 9000);
            for (int seq = 0; seq < count; seq++) {
                // 64 bytes: a 4-byte sequence number, then an 8-byte wall-clock send time, then
                // zeros.
                byte[] data = ByteBuffer.allocate(64).putInt(seq).putLong(System.currentTimeMillis()).array();
                socket.send(new DatagramPacket(data, data.length, host, port));
                receive(socket, 50, rtts, count);
            }
            receive(socket, 2000, rtts, count);
        } catch (Exception e) {
            // Any failure, host lookup included, drops the whole run and leaves result null.
            return;
        }
        UdpResult r = new UdpResult();
        r.packetsSent = count;
        r.packetsReceived = rtts.size();
        // Example: 20 sent and 17 echoed gives (20 - 17) * 100 / 20 = 15.0. A count of zero is
        // guarded and gives 0.0.
        r.lossPercent = count == 0 ? 0.0 : (count - rtts.size()) * 100.0 / count;
        if (!rtts.isEmpty()) {
            double sum = 0, jitter = 0;
            for (int i = 0; i < rtts.size(); i++) {
                sum += rtts.get(i);
                if (i > 0) {
                    // Jitter is the mean absolute change between consecutive round trips, in
                    // arrival order. Example: 30, 40 and 35 ms give (10 + 5) / 2 = 7.5, with a
                    // mean of 35.
                    jitter += Math.abs(rtts.get(i) - rtts.get(i - 1));
                }
            }
            r.avgRttMs = sum / rtts.size();
            // One echo forms no pair, so jitter is 0.0. With no echoes, avgRttMs and jitterMs both
            // stay null.
            r.jitterMs = rtts.size() > 1 ? jitter / (rtts.size() - 1) : 0.0;
        }
        result = r;
    }

    /** Reads echoes until none arrives for timeoutMs or all are in. */
    private static void receive(DatagramSocket socket, int timeoutMs, List<Double> rtts, int count) throws java.io.IOException {
        socket.setSoTimeout(timeoutMs);
        byte[] buffer = new byte[64];
        // Stops once count echoes are in, so received never exceeds sent and loss never goes
        // negative.
        while (rtts.size() < count) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return;
            }
            ByteBuffer echo = ByteBuffer.wrap(packet.getData());
            // The sequence number is skipped, not matched, so each echo counts in arrival order
            // whichever packet it answers.
            echo.getInt();
            rtts.add((double) (System.currentTimeMillis() - echo.getLong()));
        }
    }

    @Override
    public Result retrieveResult() {
        // Returns null if perform failed.
        onResultRequested();
        return result;
    }
}
