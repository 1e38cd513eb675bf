// Stand-in for the outside Seos access library's key numbers, written from its callers.
package com.assaabloy.seos.access.domain;

/** A key reference of an ADF; its ordinal is the reference byte sent in SELECT ADF. */
public enum KeyNumber {
    KEY_0
}
