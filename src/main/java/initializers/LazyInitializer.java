/*
 * Builds the app's lazily made values, told apart by their number. Number 8 is MainApplication's
 * React host, made for the application with every package of the app registered.
 */
package initializers;

import android.app.Application;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

import ru.zalratec.deviceinfo.DeviceInfoPackage;
import ru.zalratec.devicekey.DeviceKeyPackage;
import ru.zalratec.haptics.HapticsPackage;
import ru.zalratec.navbar.NavBarPackage;
import ru.zalratec.sharefile.ShareFilePackage;
import ru.zalratec.singbox.SingboxPackage;

/**
 * Implements Function0, so an instance can serve as the initializer of a Kotlin lazy value; each
 * call to invoke builds a new value of the kind picked by id.
 */
public final class LazyInitializer implements Function0<Object> {
    private final int id;
    /**
     * The owner is cast in each case; for id 8 it must be an Application, or invoke throws
     * ClassCastException.
     */
    private final Object owner;

    public LazyInitializer(int id, Object owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        switch (id) {
            case 8:
                // The host gets all six packages in this order, each newly created on every call.
                return new ReactHost(
                        (Application) owner,
                        Arrays.<ReactPackage>asList(
                                new SingboxPackage(),
                                new DeviceInfoPackage(),
                                new DeviceKeyPackage(),
                                new HapticsPackage(),
                                new NavBarPackage(),
                                new ShareFilePackage()));
            default:
                // Any id other than 8 throws, as a Kotlin when with no matching branch would.
                throw new NoWhenBranchMatchedException();
        }
    }
}
