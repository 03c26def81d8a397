package com.garleno.djisharedlibrary.ignis;

import android.util.Log;

/**
 * Validates incoming framed packets and computes the shared checksum.
 */
class GarleNoProtocol {
    private int previousSequenceNumber = -1; //used to discard duplicate packets
    private int supportedVersion = 1; //major version level

    private int readUint8(byte[] data, int index) { return data[index] & 0xff; }
    /**
     * Big-endian: the byte at index is the high byte.
     */
    private int readUint16(byte[] data, int index) {
        int ret = data[index] & 0xff;
        return (ret << 8) + (data[index + 1] & 0xff);
    }

    /**
     * Each byte is XORed with 0xda before summing, mod 255. The loop stops at count, so callers
     * pass 0 as the start. Example: the single byte 0x00 gives 0xdada.
     */
    protected static int Fletcher16(byte[] data, int index, int count) {
        int sum1 = 0;
        int sum2 = 0;
        for (; index < count; ++index) {
            sum1 = (sum1 + ((data[index] ^ 0xda) & 0xff)) % 255;
            sum2 = (sum2 + sum1) % 255;
        }
        return (sum2 << 8) | sum1;
    }

    /**
     * Returns the packet type byte, or an error code from -1 to -6. The length check comes first
     * so the fixed header indexes stay in range.
     */
    protected int getPacketType(byte[] data) {
        if (data.length < 6) {
            return -1; //error code: packet too short
        }
        else if (readUint8(data,0) != 0xda) {
            Log.d("DA Protocol", "Received Start Byte: " + readUint8(data,0));
            return -2; //error code: unexpected start byte
        }
        else if (readUint8(data,2) == previousSequenceNumber) {
            Log.d("DA Protocol", "Duplicate sequence number: " + readUint8(data,2));
            previousSequenceNumber = readUint8(data,2);
            return -3; //error code: duplicate sequence number
        }
        else if (readUint8(data,3) > supportedVersion) {
            Log.d("DA Protocol", "Unsupported protocol version: " + readUint8(data,3));
            return -4; //error code: unsupported version number
        }
        else if (readUint8(data,1) != data.length) {
            Log.d("DA Protocol", "Read Length: " + readUint8(data,1) + " Actual Length: " + data.length);
            return -5; //error code: data length mismatch
        }

        // Stored checksum is the last two bytes, high byte first, matching CommandPacket.
        int readChecksum = readUint8(data,data.length-2);
        readChecksum = (readChecksum << 8) + readUint8(data,data.length-1);
        int calcChecksum = Fletcher16(data, 0, data.length-2);
        if (readChecksum != calcChecksum) {
            Log.d("DA Protocol", "Received Checksum: " + readChecksum + "  Calculated Checksum: " + calcChecksum);
            return -6; //error code: checksum mismatch
        }

        // Only a packet that passed every check is remembered for the duplicate check.
        previousSequenceNumber = readUint8(data,2);
        return data[4];
    }
}
