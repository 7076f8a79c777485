/*
 * Callable whose opcode picks one of five results derived from payload. Opcode 0 asks a ReactHost
 * for h(0), and opcodes 1 and 2 forward to ed5.a and B0_2.p. Opcode 3 empties a staged disk cache
 * and returns null. Any other opcode wraps a JS reply proxy in a ReplyProxyAdapter.
 */
package app.zenvolio;

import android.view.WindowManager;

import cachelog.CacheErrorReporter;

import cachestore.CacheStatistics;
import cachestore.DiskCacheStore;

import com.facebook.react.runtime.ReactHostImpl;

import diskcache.StagedDiskCache;

import io.appmetrica.analytics.impl.B0_2;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

import webkitcompat.ReplyProxyAdapter;

import yads.ed5;

public final class ResultCallable implements Callable {

public final int opcode;
public final Object payload;

public ResultCallable(int i, Object obj) {
this.opcode = i;
this.payload = obj;
}

@Override
public final Object call() {
switch (this.opcode) {
case 0:
ReactHostImpl reactHostImpl = (ReactHostImpl) this.payload;
AtomicInteger atomicInteger = ReactHostImpl.u;
return reactHostImpl.h(0);
case 1:
return ed5.a((WindowManager) this.payload);
case 2:
return ((B0_2) this.payload).p();
case 3:
StagedDiskCache stagedCache = (StagedDiskCache) this.payload;
// The staging area is cleared first, outside the store's lock.
stagedCache.stagingArea.clearAll();
DiskCacheStore store = (DiskCacheStore) stagedCache.fileCache;
// Storage and index are cleared together under the store's lock. IO and null-pointer failures are
// caught, so the statistics below are reset whether or not clearing succeeded.
synchronized (store.lock) {
try {
store.storage.clearAll();
store.resourceIndex.clear();
}
catch (IOException | NullPointerException e) {
CacheErrorReporter errorReporter = store.errorReporter;
e.getMessage();
errorReporter.getClass();
}
CacheStatistics stats = store.stats;
// The stats lock is taken while store.lock is still held, so this path locks the store first and
// the statistics second.
synchronized (stats) {
stats.initialized = false;
stats.count = -1;
stats.size = -1;
}
return null;
}
default:
return new ReplyProxyAdapter((JsReplyProxyBoundaryInterface) this.payload);
}
}
}
