package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCipher;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.StreamPacketReader;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CodecTest
{
    private static byte[] randomBytes(int length)
    {
        byte[] bytes = new byte[length];
        // Seeding with the length makes each size give the same bytes on every run, so a failure
        // repeats. Two calls with one length give equal arrays.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void wrapPacketIsUndoneByPacketCipher()
    {
        // The key goes into the shared profile before the cipher is initialised, and wrapPacket is
        // given that same key.
        StunProvisioner.getStunInfo().key = randomBytes(7);
        PacketCipher cipher = new PacketCipher();
        cipher.initialize();
        for (int round = 0; round < 50; round++)
        {
            // Lengths run 1, 14, 27 … 638, all well inside the 2000-byte buffer that the wrapped
            // packet grows into.
            byte[] plain = randomBytes(1 + round * 13);
            byte[] buffer = new byte[2000];
            System.arraycopy(plain, 0, buffer, 0, plain.length);
            int end = PacketCodec.wrapPacket(buffer, 0, plain.length, StunProvisioner.getStunInfo().key);
            int length = cipher.decrypt(buffer, 0, end);
            assertArrayEquals(plain, Arrays.copyOf(buffer, length));
        }
    }

    @Test
    public void base64EncodeThenDecodeGivesTheBytesBack()
    {
        byte[] plain = randomBytes(301);
        byte[] buffer = Arrays.copyOf(plain, 1000);
        int encoded = ByteArrayUtil.encode(buffer, 0, plain.length);
        // Base64 turns every 3 bytes into 4: 301 bytes are 101 groups, giving 404. The encoding is
        // done in place, so the buffer must hold the longer result.
        assertEquals(404, encoded);
        assertArrayEquals(plain, Arrays.copyOf(buffer, ByteArrayUtil.decode(buffer, 0, encoded)));
    }

    @Test
    public void frames504AreBase64LinesAndACutFrameFails() throws Exception
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[][] bodies = {randomBytes(10), randomBytes(500)};
        for (byte[] body : bodies)
        {
            byte[] buffer = Arrays.copyOf(body, 2000);
            stream.write(buffer, 0, PacketEncoder.encode(buffer, body.length));
        }
        byte[] wire = stream.toByteArray();
        // Every frame ends in a newline, so the last byte on the wire is one.
        assertEquals('\n', wire[wire.length - 1]);
        ByteArrayInputStream in = new ByteArrayInputStream(wire);
        for (byte[] body : bodies)
        {
            byte[] buffer = new byte[2000];
            assertArrayEquals(body, Arrays.copyOf(buffer, FrameReader.readFrame(in, buffer)));
        }
        // Only the first 8 bytes arrive, so the frame is cut. readFrame must throw EOFException
        // rather than return a short frame.
        assertThrows(EOFException.class, () -> FrameReader.readFrame(new ByteArrayInputStream(Arrays.copyOf(wire, 8)), new byte[2000]));
    }

    @Test
    public void recordArrivingInTwoPiecesIsReadWhole() throws Exception
    {
        byte[] wire = new byte[2 + 300];
        wire[0] = 0x01;
        // 0x01 0x2C is the big-endian length 300 of the record body.
        wire[1] = 0x2C;
        System.arraycopy(randomBytes(300), 0, wire, 2, 300);
        // The stream is split after 101 bytes, so the body comes in two reads. readPacket must
        // keep reading until all 300 bytes are in.
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(wire, 0, 101), new ByteArrayInputStream(wire, 101, 201));
        byte[] buffer = new byte[2000];
        assertEquals(300, new StreamPacketReader().readPacket(in, buffer));
        assertArrayEquals(Arrays.copyOfRange(wire, 2, 302), Arrays.copyOf(buffer, 300));
        // With only the first piece, the stream ends 201 bytes short and the read throws
        // EOFException.
        assertThrows(EOFException.class, () -> new StreamPacketReader().readPacket(new ByteArrayInputStream(wire, 0, 101), buffer));
    }
}
