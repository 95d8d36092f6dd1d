/*
 * Splits messages into frames and rebuilds incoming ones using static state shared by all callers:
 * the frame size, a message counter and a receive buffer. Each public method is synchronized on
 * the class, so their updates never interleave.
 */
package com.belrero.gxetc.quancun;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用层报文与蓝牙传输帧的互转, 帧格式见 Protobuf
 */
public class ProtobufManager implements Protobuf {

    /**
     * 每帧的数据长度, 由 CmdHelper.initFrameLen 设置
     */
    static int frameLen = 95;
    private static int sn = 0;
    private static ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

    public static synchronized void init(Context context) {
        sn = 0;
        receiveBuffer.reset();
    }

    /**
     * 把一条报文拆成若干帧
     */
    public static synchronized List<byte[]> buildDataFrame(byte[] message) {
        List<byte[]> frames = new ArrayList<byte[]>();
        // Ceiling division with a minimum of 1, so an empty message still gets one frame with LEN
        // 0. For example, 200 bytes at 95 per frame give frames of 95, 95 and 10 bytes with CTL
        // 0x82, 0x01 and 0x00; frameLen must stay at most 255.
        int count = Math.max(1, (message.length + frameLen - 1) / frameLen);
        // One SN per message, shared by all its frames; it wraps from 255 to 0, and the first
        // message after init gets 1.
        sn = (sn + 1) & 0xFF;
        for (int i = 0; i < count; i++) {
            int start = i * frameLen;
            int len = Math.min(frameLen, message.length - start);
            byte[] frame = new byte[len + FRAME_EXTRA_LEN];
            frame[0] = FRAME_ST;
            frame[1] = (byte) sn;
            frame[2] = (byte) ((i == 0 ? FRAME_CTL_FIRST : 0) | (count - 1 - i));
            frame[3] = (byte) len;
            System.arraycopy(message, start, frame, FRAME_HEAD_LEN, len);
            // The checksum covers SN, CTL, LEN and data, but not ST.
            frame[frame.length - 1] = bcc(frame, 1, FRAME_HEAD_LEN + len);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * 收到一帧: 报文收齐时返回整条报文, 还有后续帧时返回 null
     *
     * @throws IllegalArgumentException 帧头、长度或校验错误
     */
    public static synchronized byte[] receiveDataFrame(byte[] frame) {
        if (frame == null || frame.length < FRAME_EXTRA_LEN || frame[0] != FRAME_ST
                || (frame[3] & 0xFF) != frame.length - FRAME_EXTRA_LEN
                || bcc(frame, 1, frame.length - 1) != frame[frame.length - 1]) {
            // A bad frame also discards any partial message collected so far.
            receiveBuffer.reset();
            throw new IllegalArgumentException("bad frame");
        }
        // A first frame starts a new message and drops any unfinished one.
        if ((frame[2] & FRAME_CTL_FIRST) != 0) {
            receiveBuffer.reset();
        }
        receiveBuffer.write(frame, FRAME_HEAD_LEN, frame.length - FRAME_EXTRA_LEN);
        if ((frame[2] & 0x7F) != 0) {
            return null;
        }
        byte[] message = receiveBuffer.toByteArray();
        receiveBuffer.reset();
        return message;
    }

    private static byte bcc(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }
}
