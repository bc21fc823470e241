/*
 * Kinds of app event: a session start, or a custom event with app-given data.
 */
package com.selvanor.mrn;

enum AppEventType {
	SESSION,
	CUSTOM
}
