package tesla3.stubs;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN (not part of the apps): the SMS service of the phone the apps run on under Robolectric,
 * which has none. It answers with defaults, so that the framework's SMS manager takes the apps'
 * messages to the car's device; Robolectric's SMS manager records what is sent.
 */
public final class Phone {

    private Phone() {
    }

    public static void install() {
        Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }
}
