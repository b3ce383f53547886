package tesla3.start;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone the apps run on under Robolectric: its SMS service answers with its defaults, so that the
 * SMS manager takes the apps' messages (Robolectric records what is sent to the car's device).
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
