/*
 * Base for passcode-style policies. loadPolicy fetches a stored payload and builds the requested
 * subclass from it by reflection. applyPolicy either drops only the stored payload or runs the
 * subclass's full remove, and isSupportedPolicy is the type check that drives that choice.
 */
package app.policy;

import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.util.MdmUtil;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public abstract class BasePasscodePolicy extends PayloadPolicy {
    public BasePasscodePolicy() {
    }

    public BasePasscodePolicy(JSONObject json) {
        super(json);
    }

    /**
     * clazz needs a public constructor that takes a JSONObject. Returns null when no config is
     * found, or when that constructor is missing or throws; in those cases the reflection error is
     * logged.
     */
    public static <T extends BasePasscodePolicy> T loadPolicy(Class<T> clazz, String payloadIdentifier, String payloadType) {
        JSONObject policyConfig = new ConfigFetcher().fetchPolicy(payloadIdentifier, payloadType);
        if (policyConfig != null) {
            try {
                return clazz.getConstructor(JSONObject.class).newInstance(policyConfig);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                     InstantiationException e) {
                Log.e(BasePasscodePolicy.class.getSimpleName(), "getPolicy: ", e);
            }
        }
        return null;
    }

    public final boolean isSupportedPolicy(){
        // True only for the listed policy classes. They are matched with instanceof, so their
        // subclasses count too.
        return this instanceof PolicyConfig || this instanceof ApnPolicy || this instanceof AppPermissionPolicy || this instanceof BlacklistPolicy || this instanceof CertificatePolicy
                || this instanceof ProfilePolicy || this instanceof RestrictionPolicy || this instanceof AccountPolicy || this instanceof PasscodePolicy || this instanceof ScreensaverPolicy
                || this instanceof WorkPasscodePolicy || this instanceof CommandPolicy || this instanceof GlobalProxyPolicy || this instanceof VpnPolicy;
    }

    /* On a TV, supported policies only drop their stored payload; otherwise the policy is removed. */
    public void applyPolicy() {
        if(MdmUtil.isTelevision(VelvivelApplication.appContext) && isSupportedPolicy()){
            deletePayload();
        }
        else
            remove();
    }

}
