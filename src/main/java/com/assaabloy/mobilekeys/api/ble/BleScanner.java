package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/**
 * Opens readers found by the scan.
 */
public interface BleScanner {
    ReaderConnectionListener getReaderConnectionListener();

    void open(Reader reader, OpeningType openingType);

    List<Reader> listReaders();
}
