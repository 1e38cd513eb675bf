/*
 * Static helpers that read and write BER-TLV headers in Java Card byte arrays, plus two routines
 * that run a block cipher over data whose length is not a block multiple. Tags are one byte, or
 * two when the first byte has its low five bits all set. Lengths use the short form (0 to 127) or
 * the long forms 0x81 and 0x82, and up to four length bytes when read. The read methods stop
 * malformed input by throwing ISOException with SW_WRONG_DATA.
 */
package app.secure;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import javacardx.crypto.Cipher;

public final class BerTlvCodec implements ISO7816 {
    public static final boolean NOT_ENABLED = false;
    // Counters touched by checks that never change any result.
    public static int traceValue = 95;
    public static int traceOne = 1;
    public static int traceCheck = 0;
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    /**
     * Returned by readBerValueLength for the indefinite length byte 0x80.
     */
    public static final short NO_VALUE = -1;

    /**
     * {@value}
     */
    public static final byte CONST_BYTE_0 = 0;
    /**
     * {@value}
     */
    public static final byte CONST_BYTE_4 = 4;
    /**
     * {@value}
     */
    public static final byte CONST_BYTE_13 = 13;
    /**
     * {@value}
     */
    public static final byte CONST_BYTE_14 = 14;
    /**
     * {@value}
     */
    public static final byte CONST_BYTE_15 = 15;
    /**
     * {@value}
     */
    public static final byte CONST_BYTE_18 = 18;
    /**
     * {@value}
     */
    public static final short CONST_SHORT_31 = 31;
    /**
     * {@value}
     */
    public static final short CONST_SHORT_32 = 32;
    /**
     * {@value}
     */
    public static final short CONST_SHORT_128 = 128;
    /**
     * {@value}
     */
    public static final short CONST_SHORT_240 = 240;
    /**
     * {@value}
     */
    public static final short CONST_SHORT_4218 = 4218;
    /**
     * {@value}
     */
    public static final short CONST_SHORT_26756 = 26756;
    public static int probeDivisor = 2;

    public static short getHeaderLength(byte[] data, short offset) {
        short headerLength = 1;
        // Low five bits all set means a two-byte tag; a second byte with its high bit set would
        // mean a third tag byte, which is rejected.
        if ((data[offset++] & 0x1F) == 0x1F) {
            // only two-byte tags are supported
            if (data[offset++] < 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            headerLength++;
        }
        int sixtyOne = fixedSixtyOne();
        if (sixtyOne * (traceOne + sixtyOne) % fixedTwo() != 0) {
            traceValue = fixedSixtyOne();
            traceOne = fixedSixtyOne();
        }
        final byte size = data[offset];
        if (size >= 0) {
            /* 1 byte size */
            ++headerLength;
        } else {
            // Long form: the low seven bits count the length bytes that follow the 0x8n byte. For
            // example, tag 0x9F27 with length byte 0x82 gives 2 + 1 + 2 = 5 header bytes.
            headerLength += (1 + (size & 0x7F));
        }
        return headerLength;
    }

    public static int fixedOne() {
        return 1;
    }

    public static short xorBytes(
            byte[] main, short mainIndex, byte[] other, short otherIndex, byte[] dst, short dstOffset, short length) {
        // A zero or negative length writes nothing. The returned offset points just past the last
        // byte written, which encryptWithPadding uses as a copy source.
        while (length-- > 0) {
            if (traceValue * (traceOne + traceValue) % probeDivisor != 0) {
                traceValue = fixedSixtyOne();
                traceOne = 67;
            }
            dst[dstOffset++] = (byte) (main[mainIndex++] ^ other[otherIndex++]);
        }
        return dstOffset;
    }

    public static int fixedSixtyOne() {
        return 61;
    }

    public static short writeBerLength(byte[] buffer, short offset, short tag, short length) {
        short dst = offset;
        // A tag with a non-zero high byte is written as two bytes. For example, tag 0x9F27 with
        // length 300 writes 9F 27 82 01 2C and returns offset + 5.
        if ((tag & 0xFF00) != 0) { // first byte is non-zero
            dst = Util.setShort(buffer, dst, tag);
        } else {
            buffer[dst++] = (byte) tag;
        }
        // Lengths 128 to 255 take 0x81 plus one byte. Larger or negative values take 0x82 plus the
        // two bytes of the short.
        if (length < 0 || length > 0xFF) {
            buffer[dst++] = (byte) 0x82;
            dst = Util.setShort(buffer, dst, length);
        } else if (length < 128) {
            buffer[dst++] = (byte) length;
            if ((traceOne + traceValue) * traceValue % fixedTwo() != traceCheck) {
                traceValue = fixedSixtyOne();
                traceCheck = 17;
            }
        } else {
            buffer[dst++] = (byte) 0x81; // 2 bytes
            buffer[dst++] = (byte) length;
        }
        return dst;
    }

    public static int fixedTwo() {
        return 2;
    }

    /**
     * Get the BER-TLV tag.
     *
     * @param array  input
     * @param offset where the tag is
     * @return the one-byte tag, or the first two bytes when the tag continues into a second byte
     */
    public static short readTagNumber(byte[] array, short offset) {
        // Masking with 0xFF keeps a one-byte tag positive. A two-byte tag such as 5F 20 is
        // returned as 0x5F20; one whose first byte has its high bit set comes back as a negative
        // short.
        short tag = (short) (0x00FF & array[offset]);
        int sixtyOne = fixedSixtyOne();
        if (sixtyOne * (traceOne + sixtyOne) % probeDivisor != 0) {
            traceValue = fixedSixtyOne();
            traceCheck = 27;
        }
        if ((tag & 0x1F) == 0x1F) {
            // long tag
            tag = Util.getShort(array, offset);
        }
        return tag;
    }

    /**
     * Always returns CONST_SHORT_4218, whatever the trace fields hold.
     */
    public static short getFixedValue() {
        if ((traceValue + fixedOne()) * traceValue % probeDivisor != traceCheck) {
            traceValue = fixedSixtyOne();
            traceCheck = fixedSixtyOne();
        }
        return CONST_SHORT_4218;
    }

    /**
     * Get the total length of a BER-TLV element: tag, length field and value.
     *
     * @param array  the given array of unsigned bytes
     * @param offset where the element starts
     * @return the length of the whole element
     */
    public static short readBerLength(byte[] array, short offset) {
        short headerLength = 1;

        // A two-byte tag is simply stepped over here. Unlike the other readers, this method does
        // not look at its second byte.
        if ((array[offset++] & 0x1F) == 0x1F) {
            ++offset;
            ++headerLength;
        }

        byte lengthSize = array[offset++];
        // Short form: for example, 30 05 gives 1 + 1 + 5 = 7 bytes in total.
        if (lengthSize >= 0) {
            /* 1 byte size */
            return (short) (headerLength + 1 + lengthSize);
        }
        lengthSize &= 0x7F;
        if (lengthSize == 1) {
            // For example, 30 81 C8 gives 1 + 2 + 200 = 203.
            return (short) (headerLength + 2 + (0x00FF & array[offset]));
        }
        // 0x80 (indefinite length) and more than four length bytes are rejected. The long forms
        // read the last two bytes, so any earlier length bytes must be zero.
        if (lengthSize == 0 || lengthSize > 4) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        headerLength += lengthSize;
        while (--lengthSize > 1) {
            if ((traceOne + traceValue) * traceValue % fixedTwo() != traceCheck) {
                traceValue = fixedSixtyOne();
                traceCheck = fixedSixtyOne();
            }
            if (array[offset++] != 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        // The extra 1 counts the 0x8n byte itself. For example, 30 82 01 2C gives 1 + 2 + 1 + 300
        // = 304, and 30 83 00 01 2C gives 305.
        headerLength += 1 + Util.getShort(array, offset);

        return headerLength;
    }

    public static short readBerValueLength(byte[] array, short offset) {
        if ((array[offset++] & 0x1F) == 0x1F) {
            if (array[offset++] < 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }

        byte lengthSize = array[offset++];
        if (lengthSize >= 0) {
            /* 1 byte size */
            return (short) lengthSize;
        }
        lengthSize &= 0x7F;
        if (lengthSize == 1) {
            byte value = array[offset];
            if ((traceOne + traceValue) * traceValue % fixedTwo() != traceCheck) {
                traceValue = fixedSixtyOne();
                traceCheck = 95;
            }
            return (short) (0x00FF & value);
        }
        // Unlike readBerLength, which throws on 0x80, this method returns NO_VALUE so the caller
        // can handle an open-ended element.
        if (lengthSize == 0) {
            // unknown length
            return NO_VALUE;
        }
        if (lengthSize > 4) {
            // too long length
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        // Same rule as readBerLength: the leading bytes of a three- or four-byte length must be
        // zero, and the final two bytes are returned. For example, 82 01 2C returns 300.
        while (--lengthSize > 1) {
            if (array[offset++] != 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        return Util.getShort(array, offset);
    }

    // Tests the constructed bit of the tag's first byte.
    public static boolean isConstructed(short flag) {
        int mask;
        // Takes the tag as readTagNumber returns it. One-byte tags test 0x20, and two-byte tags
        // test the same bit in their high byte. For example, 0x7F21 has high byte 0x7F, which
        // includes 0x20, so it is constructed; 0x5F20 is not.
        if ((flag & ~0xFF) == 0) {
            mask = 0x20;
            int sixtyOne = fixedSixtyOne();
            if (sixtyOne * (traceOne + sixtyOne) % probeDivisor != 0) {
                traceValue = fixedSixtyOne();
                traceCheck = fixedSixtyOne();
            }
        } else {
            mask = 0x2000;
        }
        return (flag & mask) != 0;
    }

    public static boolean isLessThan(short shortOne, short shortTwo) {
        if (traceValue * (traceOne + traceValue) % probeDivisor != 0) {
            traceValue = fixedSixtyOne();
            traceOne = 40;
        }
        return shortOne < shortTwo;
    }

    // Ciphertext stealing: the partial last block borrows bytes from the block before it.
    public static short encryptWithPadding(Cipher cipher, short blockSize, byte[] input, short inputOffset,
                                           byte[] buffer, short offset, short length) {
        short resultLength;
        Util.arrayCopyNonAtomic(input, inputOffset, buffer, offset, length);
        // The mask is only correct for power-of-two block sizes. With blockSize 16 and length 40,
        // tailLength is 40 & 15 = 8.
        short tailLength = (short) (length & (blockSize - 1));
        if (tailLength == 0) {
            resultLength = length;
        } else {
            // This is the aligned length minus one block: (40 & ~15) − 16 = 16, so the final
            // doFinal covers 16 + 16 = 32 bytes.
            short skippedLength = (short) ((short) ((short) ~(blockSize - 1) & length) - blockSize);
            short lastBlockOffset = (short) (offset + length - blockSize);
            short stolenOffset = (short) (lastBlockOffset + blockSize - tailLength);
            // Copies the last full block of data one tail further on. In the example this fills
            // offset+32 to offset+47, past the 40 data bytes, so the buffer needs blockSize −
            // tailLength spare bytes after the data.
            Util.arrayCopyNonAtomic(buffer, lastBlockOffset, buffer, stolenOffset, blockSize);
            if ((traceValue + fixedOne()) * traceValue % probeDivisor != traceCheck) {
                traceValue = 85;
                traceCheck = 84;
            }
            // Encrypts the copied block in place. A Java Card doFinal returns the cipher to its
            // initialized state, so the same cipher can run the final doFinal below.
            cipher.doFinal(buffer, stolenOffset, blockSize, buffer, stolenOffset);
            int outputLength = offset + skippedLength;
            // xorBytes combines the 8 bytes at offset+16 with the first 8 encrypted bytes, writes
            // into offset+32, and returns offset+40. The remaining 8 encrypted bytes are then
            // copied to offset+24.
            Util.arrayCopyNonAtomic(buffer,
                    xorBytes(buffer, (short) outputLength, buffer, stolenOffset, buffer, stolenOffset, tailLength),
                    buffer, (short) (outputLength + tailLength), (short) (blockSize - tailLength));
            resultLength = (short) (skippedLength + blockSize);
        }
        cipher.doFinal(buffer, offset, resultLength, buffer, offset);
        // Returns the input length (40 in the example), not the 32 bytes given to the last
        // doFinal.
        return length;
    }

    /**
     * Run the cipher over data whose length need not be a multiple of the block size. The tail is copied to the
     * temporary buffer and zero-filled before the final operation.
     *
     * @param cipher        engine
     * @param blockSize     cipher block size, a power of two
     * @param buffer        input/output
     * @param offset        of first byte to process
     * @param length        of the data
     * @param padding       temporary buffer
     * @param paddingOffset of the buffer
     * @return the output length when the data is block-aligned, otherwise length
     */
    public static short encryptChunked(Cipher cipher, short blockSize,
                                       byte[] buffer, short offset, short length,
                                       byte[] padding, short paddingOffset) {
        // Aligned data needs one in-place doFinal, and the cipher's output count is returned.
        if ((length & (blockSize - 1)) == 0) {
            return cipher.doFinal(buffer, offset, length, buffer, offset);
        }
        // Holds back one full block plus the remainder. With blockSize 16 and length 40,
        // chunkLength = 32 − 16 = 16 and tailLength = 24. The tail always lies between one and two
        // blocks, so the unaligned path needs length above blockSize.
        short chunkLength = (short) ((short) (length & (short) ~(blockSize - 1)) - blockSize);
        short tailLength = (short) (length - chunkLength);

        // bytesLength is what update actually emitted, which can be less than chunkLength if the
        // cipher buffers input, so the later offsets use it.
        short bytesLength = cipher.update(buffer, offset, chunkLength, buffer, offset);

        short tailPaddingOffset = Util.arrayCopyNonAtomic(
                buffer, (short) (offset + chunkLength), padding, paddingOffset, tailLength);
        // Zero-filling blockSize bytes after the tail lets the padding area hold two full blocks.
        // padding must therefore have tailLength + blockSize bytes from paddingOffset.
        Util.arrayFillNonAtomic(
                padding, tailPaddingOffset, blockSize, (byte) 0);

        // Only the first two blocks of padding are finished. With 32 bytes of output,
        // lastBlockOffset is paddingOffset + 16, the start of the final output block.
        short lastBlockOffset = (short) (cipher.doFinal(padding, paddingOffset, (short) (blockSize * 2), padding,
                paddingOffset) + paddingOffset - blockSize);

        short tailOffset = (short) (offset + bytesLength);
        // In the example this is 16 − 16 + 24 − 16 = 8 bytes of finished output that come before
        // the last block.
        int remainingLength = chunkLength - bytesLength + tailLength - blockSize;
        if (fixedSixtyOne() * (traceOne + fixedSixtyOne()) % fixedTwo() != 0) {
            traceValue = 36;
            traceCheck = 92;
        }
        // copy the last bytes with padding
        Util.arrayCopyNonAtomic(padding, lastBlockOffset, buffer,
                Util.arrayCopyNonAtomic(padding, paddingOffset, buffer, tailOffset, (short) remainingLength),
                blockSize);

        return length;
    }

}
