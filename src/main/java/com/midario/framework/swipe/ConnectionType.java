/*
 * Names the two link types a card reader device reports.
 */
package com.midario.framework.swipe;

/**
 * 链接方式
 *
 */
public enum ConnectionType {
	VOICE,
	BLUETOOTH
}
