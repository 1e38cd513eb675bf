package com.assaabloy.mobilekeys.api.ble;

import java.util.function.IntUnaryOperator;

/**
 * Makes one signal filter per reader: a running average that halves the weight of older
 * readings, so a single stray reading neither opens nor drops a reader.
 */
public class SignalFilterCreator {

    public IntUnaryOperator createFilter() {
        return new IntUnaryOperator() {
            private Integer average;

            @Override
            public int applyAsInt(int rssi) {
                average = (average == null) ? rssi : (average + rssi) / 2;
                return average;
            }
        };
    }
}
