/*
 * The launcher activity: it hosts the JavaScript app through ReactActivity.
 */
package ru.zalratec.mobileapp;

import com.facebook.react.ReactActivity;

public final class MainActivity extends ReactActivity {}
