package com.assaabloy.mobilekeys.api;

/** A value the app adds to its endpoint's setup request. */
public class ApplicationProperty {

    /** The properties an app may add. */
    public enum Key {
        PUSH_ID
    }

    private final Key key;
    private final String value;

    public ApplicationProperty(Key key, String value) {
        this.key = key;
        this.value = value;
    }

    public Key key() {
        return key;
    }

    public String value() {
        return value;
    }
}
