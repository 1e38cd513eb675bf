/*
 * Declares the operations one applet calls on the other's paged storage: reads and writes of
 * bytes, shorts and tag-length headers addressed by page and offset, copies between pages and
 * caller buffers, comparisons of ranges, block encryption and decryption, and page insertion and
 * removal. Extending Shareable lets an object of this type be handed across the Java Card applet
 * firewall, so every call crosses from the caller's applet into the one that owns the storage.
 */
package app.secure;

import javacard.framework.Shareable;

/**
 * The paged file system that the file-system applet shares with the Seos applet. Page 0 is the
 * header page; pages 1 to getPageCount() hold data, and the page after them is the spare page
 * that insertPage(0, nextIndex()) commits.
 */
public interface FileSystem extends Shareable {

    void setKey(byte[] buffer, short offset);

    short storeElement(byte[] buffer, short bufferOffset, short page, short pageOffset);

    void finalizePage(short page, short offset, short length);

    void flushPending();

    short readShort(short page, short offset);

    short copyPage(short srcPage, short srcOffset, short destPage, short destOffset, short length);

    short readElementLength(short page, short offset);

    byte comparePage(byte[] buffer, short bufferOffset, short page, short pageOffset, short length);

    short writeByte(short page, short offset, byte value);

    short readValueLength(short page, short offset);

    short getSignature();

    short copyFromPage(short pageIdx, short offset1, byte[] buffer, short offset2, short length);

    byte readByte(short pageNum, short offset);

    byte comparePageBytes(short page, short offset1, short offset2, short length);

    short writeShort(short page, short offset, short value);

    void configure(short id, short left, short right, short limit, short tail, short ind);

    void encryptBlocks(short page, short offset, short length, byte[] buffer, short bOffset);

    short decryptBlocks(short page, short offset, byte[] target, short offsetTarget, short length);

    short writeTagAndLength(short page, short offset, short tag, short length);

    short nextIndex();

    short copyOut(short page, short srcOffset, short destOffset, short length);

    byte getKey(byte[] buffer, short offset);

    short copyIn(byte[] buffer, short bufferOffset, short page, short pageOffset, short length);

    short readHeaderLength(short index, short offset);

    byte comparePages(short page1, short offset1, short page2, short offset2, short length);

    short readTag(short page, short offset);

    void removePage(short pageId);

    short getCount();

    short getPageCount();

    void insertPage(short srcIdx, short destIdx);
}
