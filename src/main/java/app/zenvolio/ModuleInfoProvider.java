/*
 * Returns module info chosen by mode: mode 0 returns the stored map itself, and mode 1 passes it
 * through SafeAreaContextPackage.a. Any other mode casts the map to LinkedHashMap, which throws
 * ClassCastException unless the HashMap passed in was a LinkedHashMap.
 */
package app.zenvolio;

import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import moduleinfo.ModuleInfoSource;

public final class ModuleInfoProvider implements ModuleInfoSource {

public final int mode;
public final HashMap moduleInfos;

public ModuleInfoProvider(HashMap hashMap, int i) {
this.mode = i;
this.moduleInfos = hashMap;
}

@Override
public final Map getReactModuleInfos() {
switch (this.mode) {
case 0:
return this.moduleInfos;
case 1:
return SafeAreaContextPackage.a(this.moduleInfos);
default:
return (LinkedHashMap) this.moduleInfos;
}
}
}
