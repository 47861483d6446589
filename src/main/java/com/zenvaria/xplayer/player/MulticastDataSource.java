/*
 * Receives a UDP stream on the URI's host and port as an ExoPlayer DataSource. When the host is a
 * multicast address, open joins its group. Each read receives datagrams until one has a payload.
 * If a packet looks like RTP version 2 and does not start with the TS sync byte, its header,
 * extensions and padding are removed. The payload is then handed out across as many reads as the
 * caller's buffer sizes need. close leaves the group, closes the socket and reports the end of the
 * transfer only when open had succeeded.
 */
package com.zenvaria.xplayer.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * ExoPlayer DataSource that receives a UDP multicast stream (e.g. an RTP
 * MPEG-TS feed): joins the group, strips the RTP header (if present) and
 * hands the payload on.
 */
public final class MulticastDataSource extends BaseDataSource {

    public static final DataSource.Factory FACTORY = new DataSource.Factory() {
        @Override
        public DataSource createDataSource() {
            return new MulticastDataSource();
        }
    };

    private static final int SOCKET_TIMEOUT_MS = 8000;
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int RECEIVE_BUFFER_SIZE = 2 * 1024 * 1024;

    private final byte[] packetBuffer = new byte[BUFFER_SIZE];
    /**
     * One packet and buffer are reused for every datagram. A payload that is not fully read stays
     * in packetBuffer between read calls.
     */
    private final DatagramPacket packet = new DatagramPacket(packetBuffer, BUFFER_SIZE);

    private Uri uri;
    private MulticastSocket socket;
    private InetAddress group;
    private boolean opened;

    // unreturned slice of the currently parsed payload
    private int readOffset;
    private int bytesRemaining;

    public MulticastDataSource() {
        // Marks this source as a network source for BaseDataSource's transfer listeners.
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();
        // A missing host or an unset port (-1) fails before any transfer is reported.
        if (host == null || host.length() == 0 || port <= 0) {
            throw new IOException("bad multicast address: " + uri);
        }
        transferInitializing(dataSpec);
        InetAddress addr = InetAddress.getByName(host);
        // Binds to the URI's port. If the host is not a multicast address, no group is joined and
        // the socket simply receives UDP on that port.
        MulticastSocket s = new MulticastSocket(port);
        try {
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            try {
                s.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            } catch (Exception ignored) {
                // best-effort
            }
            if (addr.isMulticastAddress()) {
                s.joinGroup(addr);
                group = addr;
            }
        } catch (IOException e) {
            // The socket is closed here on failure because it has not yet been stored in the field
            // that close releases.
            s.close();
            throw e;
        }
        socket = s;
        bytesRemaining = 0;
        opened = true;
        transferStarted(dataSpec);
        // A live stream has no known length, so C.LENGTH_UNSET is returned.
        return C.LENGTH_UNSET;
    }

    @Override
    public void close() {
        uri = null;
        MulticastSocket s = socket;
        socket = null;
        if (s != null) {
            if (group != null) {
                try {
                    s.leaveGroup(group);
                } catch (Exception ignored) {
                }
            }
            s.close();
        }
        group = null;
        bytesRemaining = 0;
        // transferEnded is called only when a matching transferStarted was reported. A close after
        // a failed open therefore reports nothing.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        DatagramSocket s = socket;
        if (s == null) {
            throw new IOException("closed");
        }
        // Keeps receiving until a packet has a non-empty payload. A gap longer than the 8-second
        // socket timeout fails the read.
        while (bytesRemaining == 0) {
            // receive shrinks the packet's length to the size of the datagram, so the full buffer
            // length is restored before each receive.
            packet.setData(packetBuffer, 0, BUFFER_SIZE);
            try {
                s.receive(packet);
            } catch (SocketTimeoutException e) {
                throw new IOException("multicast: no data in 8s", e);
            }
            int end = packet.getLength();
            int start = 0;
            // strip an RTP (version 2) header unless the packet starts with a TS sync byte
            if (end >= 12) {
                int b0 = packetBuffer[0] & 0xFF;
                // A first byte with top bits 10 means RTP version 2. For example, 0x80 has no
                // CSRCs, no extension and no padding, so a 1328-byte packet yields a 1316-byte
                // payload starting at offset 12.
                if (b0 != 0x47 && (b0 & 0xC0) == 0x80) {
                    int cc = b0 & 0x0F;
                    start = 12 + cc * 4;
                    // The extension header is 4 bytes. Its bytes 2–3 give the number of 32-bit
                    // words that follow.
                    if ((b0 & 0x10) != 0 && end >= start + 4) {
                        int extWords = ((packetBuffer[start + 2] & 0xFF) << 8)
                                | (packetBuffer[start + 3] & 0xFF);
                        start += 4 + extWords * 4;
                    }
                    if ((b0 & 0x20) != 0 && end > start) {
                        // With the padding bit set, the last byte gives how many bytes to drop
                        // from the end.
                        int pad = packetBuffer[end - 1] & 0xFF;
                        end -= pad;
                    }
                }
            }
            if (start < end) {
                readOffset = start;
                bytesRemaining = end - start;
            }
            // empty payload: loop and receive the next packet
        }
        // Copies as much of the current payload as fits. With 1316 bytes left and a length of 500,
        // the call returns 500 and leaves 816 bytes for the next reads.
        int n = Math.min(length, bytesRemaining);
        System.arraycopy(packetBuffer, readOffset, buffer, offset, n);
        readOffset += n;
        bytesRemaining -= n;
        bytesTransferred(n);
        return n;
    }
}
