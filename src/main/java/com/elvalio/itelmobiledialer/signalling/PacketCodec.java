/*
 * Frames a packet in place. insertHeader moves the payload right by the header length, adds the
 * key byte by byte, XORs the result with the header and writes the header in front. wrapPacket
 * picks a random header length, stores it at two random header positions and appends four saved
 * bytes after the payload. decryptPayload reverses the byte transform for a given header length.
 * The caller's buffer needs room for the header, the payload and four more bytes.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.builder.HeaderBuilder;

import java.util.Random;

public class PacketCodec
{
    static Random random = new Random();

    // Prepends an obfuscation header and hides the header length at two random positions inside it.
    static int wrapPacket(byte[] buffer, int offset, int size, byte[] obfuscationKey)
    {
        // The header length falls in 5..254, so it always fits in the low byte, and the high byte
        // written at obfPos is 0.
        int headerLength = 5 + random.nextInt(250);
        int encryptedOffset = insertHeader(buffer, offset, size, obfuscationKey, HeaderBuilder.createHeader(headerLength), headerLength);
        if (encryptedOffset <= 0)
        {
            return -1;
        }

        // Positions are drawn from 2..headerLength-1, avoiding bytes 0 and 1, which hold the
        // positions themselves. The loop redraws up to 100 times until the two differ; with
        // headerLength 5 there are only three choices, and a collision on every try returns -1.
        byte obfPos = (byte) ((random.nextInt(headerLength - 2) + 2) & 0xFF);
        byte headerPos = obfPos;
        byte count = 0;
        while (obfPos == headerPos && count < 100)
        {
            headerPos = (byte) ((random.nextInt(headerLength - 2) + 2) & 0xFF);
            count++;
        }

        if (obfPos == headerPos)
        {
            return -1;
        }

        // These original header bytes are saved before being overwritten so a reader can restore
        // them. Positions above 127 are negative as bytes, so they are read back unsigned.
        byte tmp1 = buffer[offset];
        byte tmp2 = buffer[offset + 1];
        byte tmp3 = buffer[offset + (obfPos & 0xFF)];
        byte tmp4 = buffer[offset + (headerPos & 0xFF)];

        // The overwritten header bytes are appended after the payload
        buffer[encryptedOffset + 0] = tmp1;
        buffer[encryptedOffset + 1] = tmp2;
        buffer[encryptedOffset + 2] = tmp3;
        buffer[encryptedOffset + 3] = tmp4;

        buffer[offset + 0] = obfPos;
        buffer[offset + 1] = headerPos;
        buffer[offset + (obfPos & 0xFF)] = (byte) (((headerLength & 0xff00) >> 8) & 0xFF);
        buffer[offset + (headerPos & 0xFF)] = (byte) (headerLength & 0xff);
        // Bytes 0 and 1 are XORed with bytes 2 and 3 as they stand after the length was written,
        // so a reader XORs them with the stored bytes 2 and 3 to recover the positions.
        buffer[offset + 0] ^= buffer[offset + 2];
        buffer[offset + 1] ^= buffer[offset + 3];
        // The result points past the four appended bytes: with offset 0, size 100 and headerLength
        // 20 it is 124.
        encryptedOffset += 4;

        return encryptedOffset;
    }

    /**
     * Undoes insertHeader for a block that starts with a headerLen-byte header. encryptedLen
     * counts header plus payload. Each payload byte is XORed with header[k % headerLen], then has
     * the key byte subtracted, and is written from encryptedOff onward. Returns encryptedOff plus
     * the payload length, or -1 on rejected arguments or any exception.
     */
    public static int decryptPayload(byte[] encrypted, int encryptedOff, int encryptedLen, int headerLen, byte[] obfuscationKey)
    {
        int decryptedOffset;
        if (encrypted == null || obfuscationKey == null || encryptedOff < 0 || encryptedLen <= 0 || headerLen <= 0 || encryptedOff >= encryptedLen || headerLen >= encryptedLen || (encryptedOff + encryptedLen) > encrypted.length)
        {
            decryptedOffset = -1;
        }
        else
        {
            try
            {
                int dataLen = encryptedLen - headerLen;
                byte[] header = new byte[headerLen];
                System.arraycopy(encrypted, encryptedOff, header, 0, headerLen);
                // Writing forward works because the read index k + headerLen always stays ahead of
                // the write index k, so no unread byte is overwritten.
                for (int k = 0; k < dataLen; k++)
                {
                    encrypted[encryptedOff + k] = (byte) (encrypted[encryptedOff + headerLen + k] ^ header[k % headerLen]);
                    encrypted[encryptedOff + k] -= obfuscationKey[k % obfuscationKey.length];
                }
                decryptedOffset = encryptedOff + dataLen;
            }
            catch (Exception ignore)
            {
                decryptedOffset = -1;
            }
        }

        return decryptedOffset;
    }

    // Shifts the payload behind the header, obfuscating it with the key and the header bytes
    static int insertHeader(byte[] encrypted, int off, int len, byte[] obfuscationKey, byte[] header, int headerLen)
    {
        int encryptedOffset;

        if (encrypted == null || obfuscationKey == null || header == null || headerLen > header.length || off < 0 || len <= 0 || headerLen <= 0 || (off + len + headerLen) > encrypted.length)
        {
            encryptedOffset = -1;
        }
        else
        {
            // Runs from the last byte down because the destination overlaps the source shifted
            // right by headerLen; going forward would overwrite payload bytes before they are
            // read. Example: with len 3 and headerLen 2, byte j moves to j+2 as (b + key[j]) ^
            // header[j % 2].
            for (int j = len - 1; j >= 0; j--)
            {
                encrypted[off + headerLen + j] = (byte) ((encrypted[off + j] + obfuscationKey[j % obfuscationKey.length]) & 0xFF);
                encrypted[off + headerLen + j] ^= header[j % headerLen];
            }
            for (int m = 0; m < headerLen; m++)
            {
                encrypted[off + m] = header[m];
            }
            // Points just past the moved payload, which is where wrapPacket appends its four
            // bytes.
            encryptedOffset = off + headerLen + len;
        }

        return encryptedOffset;
    }
}
