/*
 * One class implements nine interfaces, and kind selects behaviour inside the methods that switch
 * on it. get builds a new React view manager for kinds 1 to 14 and a progress-bar manager
 * otherwise. The two initialize overloads set up a cipher through the keychain storage helpers,
 * and a(Object) tests a Long. a(Bundle), configWebView, getDefaultEventTypes and
 * onInitializationCompleted ignore kind and act the same for every instance. Each switch reads
 * kind on its own, so kind 20 yields ReactProgressBarViewManager from get but
 * CipherStorageBase.Defaults.b in the input-stream initialize.
 */
package app.zenvolio;

import android.os.Bundle;
import android.webkit.WebView;

import collections.MapBuilders;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.runtime.ReactInstance;
import com.facebook.react.uimanager.UIConstantsProviderBinding;
import com.facebook.react.uimanager.c0_2;
import com.facebook.react.views.drawer.ReactDrawerLayoutManager;
import com.facebook.react.views.image.ReactImageManager;
import com.facebook.react.views.modal.ReactModalHostManager;
import com.facebook.react.views.progressbar.ReactProgressBarViewManager;
import com.facebook.react.views.safeareaview.ReactSafeAreaViewManager;
import com.facebook.react.views.scroll.ReactHorizontalScrollContainerViewManager;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;
import com.facebook.react.views.scroll.ReactScrollViewManager;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;
import com.facebook.react.views.switchview.ReactSwitchManager;
import com.facebook.react.views.text.PreparedLayoutTextViewManager;
import com.facebook.react.views.text.ReactTextViewManager;
import com.facebook.react.views.text.frescosupport.FrescoBasedReactTextInlineImageViewManager;
import com.facebook.react.views.textinput.ReactTextInputManager;
import com.facebook.react.views.unimplementedview.ReactUnimplementedViewManager;
import com.facebook.react.views.view.ReactViewManager;
import com.oblador.keychain.cipherStorage.CipherStorageBase;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreAesCbc;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreAesGcm;
import com.reactnativecommunity.webview.RNCWebViewConfig;
import com.reactnativecommunity.webview.RNCWebViewManagerImpl;

import featureflags.InitializationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.inject.Provider;

import tuples.KeyValue;

import yads.a6_2;
import yads.a71;
import yads.a92;
import yads.ah5;
import yads.jv;
import yads.kv;
import yads.l66;
import yads.t70;

public final class ViewManagerFactory implements UIConstantsProviderBinding.DefaultEventTypesProvider, Provider, com.horcrux.svg.d_2, CipherStorageBase.EncryptStringHandler, CipherStorageBase.DecryptBytesHandler, RNCWebViewConfig, jv, l66, t70 {

/**
 * Each method maps this value independently. For example, 21 selects the AES-CBC helper in the
 * output-stream initialize but the AES-GCM default in the input-stream one, and 22 is the reverse.
 */
public final int kind;

public ViewManagerFactory(int i) {
this.kind = i;
}

@Override
public kv a(Bundle bundle) {
return a6_2.a(bundle);
}

@Override
public void configWebView(WebView webView) {
// Ignores kind, so every instance configures a WebView through RNCWebViewManagerImpl.b in the same
// way.
RNCWebViewManagerImpl.b(webView);
}

@Override
public Object get() {
// Every call constructs a new manager, so two calls never share an instance. Kind 0 and any kind
// above 14 fall to ReactProgressBarViewManager.
switch (this.kind) {
case 1:
return new ReactSafeAreaViewManager();
case 2:
return new ReactScrollViewManager(null, 1, null);
case 3:
return new ReactSwitchManager();
case 4:
return new SwipeRefreshLayoutManager();
case 5:
return new FrescoBasedReactTextInlineImageViewManager(null, null, 3, null);
case 6:
return new ReactImageManager(null, null, null, 7, null);
case 7:
return new ReactDrawerLayoutManager();
case 8:
return new ReactModalHostManager();
case 9:
return new ReactTextInputManager();
case 10:
// The flag is read on every call, so a change in InitializationConfig affects only managers built
// after it.
if (InitializationConfig.usePreparedTextLayout()) {
return new PreparedLayoutTextViewManager(null, 1, null);
}
return new ReactTextViewManager(null, 1, null);
case 11:
return new ReactViewManager();
case 12:
return new ReactUnimplementedViewManager();
case 13:
return new ReactHorizontalScrollViewManager(null, 1, null);
case 14:
return new ReactHorizontalScrollContainerViewManager();
default:
return new ReactProgressBarViewManager();
}
}

@Override
public NativeMap getDefaultEventTypes() {
int i = ReactInstance.h;
KeyValue[] eventTypes = new KeyValue[2];
eventTypes[0] = new KeyValue("bubblingEventTypes", c0_2.a);
eventTypes[1] = new KeyValue("directEventTypes", c0_2.b);
return Arguments.makeNativeMap(MapBuilders.mapOfPairs(eventTypes));
}

@Override
public void initialize(Cipher cipher, Key key, InputStream inputStream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException {
// The default label sits between the cases, which Java allows. Kind 20 uses Defaults.b, 22 the
// AES-CBC IV helper, and every other kind the AES-GCM IV helper.
switch (this.kind) {
case 20:
CipherStorageBase.Defaults.b(cipher, key, inputStream);
return;
default:
CipherStorageKeystoreAesGcm.IV.a(cipher, key, inputStream);
return;
case 22:
CipherStorageKeystoreAesCbc.IV.a(cipher, key, inputStream);
return;
}
}

@Override
public void onInitializationCompleted() {
// Ignores kind and calls ah5.a.
ah5.a();
}

@Override
public boolean a(Object obj) {
int i = this.kind;
// The cast throws ClassCastException for a non-Long. For any kind other than 27, a null also
// throws NullPointerException when it is unboxed by longValue, while kind 27 passes the boxed Long
// to a71.a unchanged.
Long l = (Long) obj;
switch (i) {
case 27:
return a71.a(l);
default:
return a92.a(l.longValue());
}
}

@Override
public void initialize(Cipher cipher, Key key, OutputStream outputStream) throws IOException, InvalidKeyException {
// Kind 19 uses Defaults.a, 21 the AES-CBC IV helper, and any other kind the AES-GCM IV helper.
// These kinds differ from the input-stream overload's 20 and 22.
switch (this.kind) {
case 19:
CipherStorageBase.Defaults.a(cipher, key, outputStream);
return;
default:
CipherStorageKeystoreAesGcm.IV.b(cipher, key, outputStream);
return;
case 21:
CipherStorageKeystoreAesCbc.IV.b(cipher, key, outputStream);
return;
}
}
}
