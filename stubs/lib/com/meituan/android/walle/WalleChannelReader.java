// Stand-in for walle's WalleChannelReader (com.meituan.android.walle, not on Maven Central): reads
// the channel that walle writes into the APK Signing Block (pair id 0x71777777, a JSON object with
// "channel") of the installed APK. Returns null when the APK has no such block.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIZE = 22;

    private WalleChannelReader() {}

    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            long centralDirOffset = findCentralDirOffset(apk);
            if (centralDirOffset < 32) return null;
            // The signing block ends right before the central directory with its size (8 bytes)
            // and the magic "APK Sig Block 42" (16 bytes).
            ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
            long blockSize = footer.getLong(0);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            if (!"APK Sig Block 42".equals(new String(magic, StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > centralDirOffset - 8) {
                return null;
            }
            ByteBuffer pairs = read(apk, centralDirOffset - blockSize - 8, (int) (blockSize - 16));
            pairs.position(8);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) return null;
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Offset of the central directory, from the End of Central Directory record at the end. */
    private static long findCentralDirOffset(RandomAccessFile apk) throws Exception {
        long length = apk.length();
        int maxComment = (int) Math.min(0xFFFF, Math.max(0, length - EOCD_SIZE));
        ByteBuffer tail = read(apk, length - EOCD_SIZE - maxComment, EOCD_SIZE + maxComment);
        for (int i = tail.capacity() - EOCD_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                return tail.getInt(i + 16) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
