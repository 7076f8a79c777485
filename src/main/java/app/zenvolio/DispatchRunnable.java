/*
 * Packs a deferred call into a Runnable: the opcode picks a branch in run, which casts target and
 * argument to that branch's types and calls a method with them. Cases 0 to 28 are explicit and
 * every other opcode takes the default branch. A mismatch between opcode and the objects passed in
 * shows up only when run executes, as a ClassCastException. Most branches forward in one line.
 * Three do their own work: reporting a failed task's error to a host, linking a callable's
 * resulting task to a completion source, and running a serial runner's job before scheduling the
 * next.
 */
package app.zenvolio;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.modules.blob.BlobCollector;
import com.facebook.react.modules.blob.BlobModule;
import com.facebook.react.runtime.ReactHostImpl;
import com.reactnativecommunity.webview.RNCWebView;
import com.swmansion.rnscreens.gamma.tabs.TabsScreen;
import com.swmansion.rnscreens.gamma.tabs.image.TabsImageLoaderKt;
import com.yandexmobileads.YandexMobileAdsModule;
import com.yandexmobileads.app_open.YandexAppOpenAdModule;
import com.yandexmobileads.interstitial.YandexInterstitialAdModule;
import com.yandexmobileads.rewarded.YandexRewardedAdModule;

import dispatch.PayloadHandler;

import execution.SerialRunner;

import fonts.FontLoadCallback;

import io.appmetrica.analytics.billinginterface.internal.ProductInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import payload.Payload;

import ru.zalratec.navbar.NavBarModule;

import tasks.ForwardingContinuation;
import tasks.PendingTask;

import yads.eq2;
import yads.fg6;
import yads.iq2;
import yads.j5_2;
import yads.ja5;
import yads.kh;
import yads.m4_2;
import yads.me4;
import yads.mq2;
import yads.n25;
import yads.ne6;
import yads.nf4;
import yads.uw4;
import yads.ye6;

public final class DispatchRunnable implements Runnable {

/**
 * Any value outside 0 to 28 falls to the default branch, which expects an nf4 target and an me4
 * argument.
 */
public final int opcode;
public final Object target;
public final Object argument;

/**
 * The argument order is target, opcode, argument, which differs from the field order.
 */
public DispatchRunnable(Object obj, int i, Object obj2) {
this.opcode = i;
this.target = obj;
this.argument = obj2;
}

@Override
public final void run() {
switch (this.opcode) {
case 0:
ReactHostImpl reactHostImpl = (ReactHostImpl) this.target;
PendingTask task = (PendingTask) this.argument;
AtomicInteger atomicInteger = ReactHostImpl.u;
Exception error = task.getError();
// This branch is meant for a task that has failed; a missing error throws here instead of passing
// null on to reactHostImpl.e.
if (error == null) {
throw new IllegalStateException("Required value was null.");
}
reactHostImpl.e(error);
return;
case 1:
// Cases 1, 3, 6 and 8 each hand a Promise to a static method a, together with an Activity or the
// module instance.
YandexMobileAdsModule.a((Activity) this.target, (Promise) this.argument);
return;
case 2:
Callable callable = (Callable) this.target;
CompletionSource completionSource = (CompletionSource) this.argument;
// The continuation is built before the callable runs so that it can either run at once or be
// queued on the returned task.
ForwardingContinuation continuation = new ForwardingContinuation(completionSource, 0);
try {
PendingTask resultTask = (PendingTask) callable.call();
// Holding the task's lock across the completed check and the add keeps both in one critical
// section. The inner synchronized re-enters the same monitor, which Java allows.
synchronized (resultTask.lock) {
boolean z = false;
synchronized (resultTask.lock) {
if (resultTask.completed) {
z = true;
}
}
if (z) {
// The task is already complete, so the continuation runs immediately on this thread instead of
// being queued.
continuation.execute(resultTask);
} else {
resultTask.continuations.add(continuation);
}
}
}
catch (CancellationException unused) {
completionSource.setCancelled();
}
catch (Exception e) {
completionSource.setError(e);
}
return;
case 3:
YandexAppOpenAdModule.a((YandexAppOpenAdModule) this.target, (Promise) this.argument);
return;
case 4:
((FontLoadCallback) this.target).onFontLoaded((Typeface) this.argument);
return;
case 5:
((PayloadHandler) this.target).handle((Payload) this.argument);
return;
case 6:
YandexInterstitialAdModule.a((YandexInterstitialAdModule) this.target, (Promise) this.argument);
return;
case 7:
MessageQueueThreadImpl.a((SimpleSettableFuture) this.target, (Callable) this.argument);
return;
case 8:
YandexRewardedAdModule.a((YandexRewardedAdModule) this.target, (Promise) this.argument);
return;
case 9:
io.appmetrica.analytics.billing.impl.j_2.a((io.appmetrica.analytics.billing.impl.j_2) this.target, (ProductInfo) this.argument);
return;
case 10:
io.appmetrica.analytics.idsync.impl.q_2.a((io.appmetrica.analytics.idsync.impl.q_2) this.target, (io.appmetrica.analytics.idsync.impl.G_2) this.argument);
return;
case 11:
RNCWebView.RNCWebViewBridge.a((RNCWebView.RNCWebViewBridge) this.target, (String) this.argument);
return;
case 12:
TabsImageLoaderKt.a((TabsScreen) this.target, (Drawable) this.argument);
return;
case 13:
BlobCollector.a((ReactApplicationContext) this.target, (BlobModule) this.argument);
return;
case 14:
FragmentStrictMode.b((FragmentStrictMode.Policy) this.target, (Violation) this.argument);
return;
case 15:
FragmentStrictMode.a((String) this.target, (Violation) this.argument);
return;
case 16:
NavBarModule.presentNavBarModal$lambda0((NavBarModule) this.target, (String) this.argument);
return;
case 17:
SerialRunner serialRunner = (SerialRunner) this.target;
Runnable runnable = (Runnable) this.argument;
// The getClass call throws NullPointerException for a null runner before the job starts.
serialRunner.getClass();
try {
runnable.run();
return;
} finally {
serialRunner.scheduleNext();
}
case 18:
((eq2) this.target).a((iq2) this.argument);
return;
case 19:
fg6.a((ViewGroup) this.target, (View) this.argument);
return;
case 20:
ja5.a((ja5) this.target, (Activity) this.argument);
return;
case 21:
kh.a((kh) this.target, (Activity) this.argument);
return;
case 22:
((mq2) this.target).b((uw4) this.argument);
return;
case 23:
// Cases 23 and 24, like 28 and default and like 25 and 27 on ne6, reach different overloads of the
// same name; the compiler picks the overload from the cast applied to argument.
n25.a((n25) this.target, (m4_2) this.argument);
return;
case 24:
n25.a((n25) this.target, (kh) this.argument);
return;
case 25:
((ne6) this.target).a((ye6) this.argument);
return;
case 26:
((ne6) this.target).b((String) this.argument);
return;
case 27:
((ne6) this.target).a((Exception) this.argument);
return;
case 28:
nf4.a((nf4) this.target, (j5_2) this.argument);
return;
default:
nf4.a((nf4) this.target, (me4) this.argument);
return;
}
}
}
