package ru.zalratec.deviceinfo;

public final class R {
	private R() {
	}
}
