/*
 * Transaction modes for setTransType: NORMAL_TRANS selects device mode 2 and SUPER_TRANS mode 1.
 */
package com.midario.framework.swipe;

public enum TransType {
    NORMAL_TRANS,
    SUPER_TRANS
}
