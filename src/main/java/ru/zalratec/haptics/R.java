package ru.zalratec.haptics;

public final class R {
	private R() {
	}
}
