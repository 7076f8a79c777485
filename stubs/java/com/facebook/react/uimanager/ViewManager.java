/*
 * Stand-in for React Native's ViewManager: the app's packages contribute none, so it has no members.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {}
