package app.secure;

import javacard.framework.Shareable;

/**
 * The paged file system that the file-system applet shares with the Seos applet. Page 0 is the
 * header page; pages 1 to getPageCount() hold data, and the page after them is the spare page
 * that insertPage(0, nextIndex()) commits.
 */
public interface FileSystem extends Shareable {

    void setKey2(byte[] buffer, short offset);

    short processData(byte[] key, short keyOffset, short keyLength, short offset);

    void finalizePage(short pageId, short size, short offset);

    void flushPending();

    short readShort(short page, short offset);

    short copyPage(short srcIdx, short sourceOffset, short destOffset, short destAddr, short length);

    short getPageChecksum(short page, short offset);

    byte comparePage(byte[] buffer, short bufferOffset, short page, short pageOffset, short length);

    short writeByte(short page, short offset, byte value);

    short hashPage(short page, short offset);

    short getSignature();

    short copyFromPage(short pageIdx, short offset1, byte[] buffer, short offset2, short length);

    byte readByte(short pageNum, short offset);

    byte comparePageBytes(short page, short offset1, short offset2, short length);

    short writeShort(short page, short offset, short value);

    void configure(short id, short left, short right, short limit, short tail, short ind);

    void encryptBlocks(short page, short offset, short length, byte[] buffer, short bOffset);

    short decryptBlocks(short page, short offset, byte[] target, short offsetTarget, short length);

    short unwrapPage(short pageId, short sizeField, short offset, short subOffset);

    short nextIndex();

    short copyOut(short pageNum, short origin, short length, short target);

    byte getKeyByte(byte[] buffer, short offset);

    short copyIn(byte[] buffer, short offset, short index, short size, short bytesCopied);

    short getPageLength(short index, short offset);

    byte comparePages(short index, short offset, short limit, short size, short sizeLimit);

    short getChecksum(short page, short offset);

    void removePage(short pageId);

    short getCount();

    short getPageCount();

    void insertPage(short srcIdx, short destIdx);
}
