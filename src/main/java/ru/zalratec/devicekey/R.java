package ru.zalratec.devicekey;

public final class R {
	private R() {
	}
}
