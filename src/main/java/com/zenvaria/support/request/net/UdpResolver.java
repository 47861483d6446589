package com.zenvaria.support.request.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Minimal raw-UDP DNS client. Sends one query to each configured server in turn
 * and parses the answer. Fully synchronous — run off the main thread.
 */
public final class UdpResolver implements DnsResolver {

    private static final Random RANDOM = new SecureRandom();
    static final int TIMEOUT_MS = 1500;

    private final String[] servers;

    public UdpResolver(String... servers) {
        this.servers = servers;
    }

    @Override
    public DnsMessage.Result resolve(String host) throws IOException {
        IOException last = null;
        // Servers are tried in order and the first answer wins. Only the last failure is rethrown.
        // With no servers at all, the "no dns server" error is thrown.
        for (String server : servers) {
            try {
                return ask(server, host);
            } catch (IOException e) {
                last = e; // try the next server
            }
        }
        throw last != null ? last : new IOException("no dns server");
    }

    private DnsMessage.Result ask(String server, String host) throws IOException {
        // The id goes into the query and is passed to parse to match the reply. nextInt(0xFFFF)
        // yields 0..65534, which fits the 16-bit DNS id field.
        int id = RANDOM.nextInt(0xFFFF);
        byte[] query = DnsMessage.query(host, id);
        InetAddress serverAddr = InetAddress.getByName(server);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(query, query.length, serverAddr, 53));

            byte[] buf = new byte[1500];
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (true) {
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply); // blocks until reply or SocketTimeoutException
                if (!serverAddr.equals(reply.getAddress())) {
                    // stray datagram from another source — keep waiting
                } else {
                    try {
                        return DnsMessage.parse(host, buf, reply.getLength(), id);
                    } catch (IOException notOurs) {
                        // Stale replies are told apart from other parse errors only by this exact
                        // message text.
                        if (!"dns id mismatch".equals(notOurs.getMessage())) {
                            throw notOurs; // any other parse error ends this attempt
                        }
                        // id mismatch = stray/stale datagram from our own server: drain
                    }
                }
                // Each stray or mismatched datagram counts against one fixed deadline, so the
                // total wait stays near TIMEOUT_MS. Checking left <= 0 first matters because
                // setSoTimeout(0) would block forever.
                long left = (int) (deadline - System.currentTimeMillis());
                if (left <= 0) throw new java.net.SocketTimeoutException("dns timeout " + server);
                socket.setSoTimeout((int) left); // keep listening within the remaining budget
            }
        } finally {
            // The socket is closed on every path, including a timeout.
            socket.close();
        }
    }
}
