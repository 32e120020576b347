/*
 * Runs device activation against a remote service by sending each request through ImageUploader
 * and passing every reply to the shared requestCallback. That handler parses the JSON reply
 * according to its Action and then either chains the next request or reports a numeric result to
 * the callback. When no token is at hand, a token request goes out first, and its success handler
 * resumes the step that needed it: activate with the remembered code, or the device-info request.
 * The token and its fetch time are kept in AppPreferences, and the token is removed when a reply
 * is missing, not ok, or fails. setCallback has to be called before replies arrive, because every
 * result is delivered through it.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welrarex.middleware.Action;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.request.ImageUploader;
import com.welrarex.middleware.request.RequestError;
import com.welrarex.middleware.request.RequestHandler;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.SystemInfoUtils;
import com.welrarex.middleware.utils.TimeUtil;

public class Activator {
    /**
     * Device identity and app version sent with every device-info request; appVersion is resolved
     * once, in the constructor.
     */
    private final String deviceSerial;
    private final String appVersion;
    private final String vid;
    private final String pid;
    /**
     * Kept by activate so that, when a token must be fetched first, the token success handler can
     * call activate again with the same code.
     */
    private String activationCode;
    private ActivatorCallback callback;

    public Activator(Context context, String deviceSerial, String vid, String pid) {
        this.deviceSerial = deviceSerial;
        this.vid = vid;
        this.pid = pid;
        appVersion = getAppVersion(context);
    }

    private String getAppVersion(Context context) {
        // Fallback returned when the package name is empty or the package lookup throws
        // NameNotFoundException.
        String version = "3.1.3";
        String PackageName = context.getPackageName();
        if (TextUtils.isEmpty(PackageName))
            return version;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public void setCallback(ActivatorCallback callback) {
        this.callback = callback;
    }

    /**
     * A non-null token only chooses the branch; the request sends the token stored under TOKEN,
     * which the token success handler writes just before it calls here.
     */
    public void requestDeviceInfo(String token) {
        if (token != null) {
            ImageUploader.postRequest(AppPreferences.getString("TOKEN"),
                    deviceSerial, appVersion, vid, pid, requestCallback);
        } else {
            // With no token, a TOKEN_DEVICE token request goes out first; its success handler
            // stores the new token and calls this method again with it.
            ImageUploader.postAction(deviceSerial, Action.TOKEN_DEVICE, requestCallback);
        }
    }

    public void requestToken() {
        // The null handler means the reply is never parsed and no result reaches the callback.
        ImageUploader.postRequest(AppPreferences.getString("TOKEN"),
                deviceSerial, appVersion, vid, pid, null);
    }

    public void activate(String code, String token) {
        activationCode = code;
        if (token != null) {
            // Store name, phone number and user name fall back to empty strings when they were
            // never saved.
            ImageUploader.postActivation(token, deviceSerial, code, AppPreferences.getString("STORE_NAME", ""),
                    AppPreferences.getString("PHONE_NUMBER", ""), AppPreferences.getString("USER_NAME", ""), requestCallback);
        } else {
            ImageUploader.postAction(deviceSerial, Action.TOKEN_ACTIVATION, requestCallback);
        }
    }

    private final RequestHandler<String> requestCallback = new RequestHandler<String>() {
        @Override
        public void onSuccess(String s, Action action) {
            Log.e("Activator", action.name());
            // Branches on the enum's declaration position, so reordering Action changes which
            // replies each case handles.
            switch (action.ordinal()) {
                case 0:
                case 1:
                    OsTokenResult osTokenResult = JsonUtil.fromJson(s, OsTokenResult.class);
                    if (osTokenResult != null && osTokenResult.ok) {
                        AppPreferences.putString("TOKEN", osTokenResult.token);
                        // The fetch time is stored beside the token so its age can be checked
                        // later.
                        AppPreferences.putLong("TOKEN_TIME", TimeUtil.getCurrentDateMillis());
                        // Resumes the step that needed the token: activation for TOKEN_ACTIVATION,
                        // device info for the other token action.
                        if (action == Action.TOKEN_ACTIVATION) {
                            activate(activationCode, osTokenResult.token);
                        } else {
                            requestDeviceInfo(osTokenResult.token);
                        }
                    } else {
                        // callback must be set and must be an ActivationListener, since it is cast
                        // each time a result is reported; here code 2 follows a null or not-ok
                        // token reply.
                        AppPreferences.remove("TOKEN");
                        ((MiddlewareImpl.ActivationListener) callback).onActivationResult(2);
                    }
                    break;
                case 2:
                    OsDeviceResult deviceResult = JsonUtil.fromJson(s, OsDeviceResult.class);
                    // A reply with no data body clears the token and reports code 3; otherwise
                    // code 0 is reported unless a branch below returns first.
                    if (deviceResult != null && deviceResult.data != null) {
                        if (TextUtils.equals("200", deviceResult.data.code)) {
                            // The token counts only when it is non-empty and the server date is
                            // not later than the local clock; otherwise the stored expiry is
                            // cleared and code 1 is reported.
                            if (!TextUtils.isEmpty(deviceResult.data.token) && System.currentTimeMillis() >= TimeUtil.toMillis(deviceResult.data.server_date)) {
                                // The hex token is upper-cased, turned into bytes and
                                // Base64-encoded without line breaks before OSNN stores it as the
                                // expiry.
                                OSNN.setExpireTime(Base64.encodeToString(SystemInfoUtils.hexToBytes(deviceResult.data.token.toUpperCase()), Base64.NO_WRAP));
                                // An expiry already in the past reports code 1 and skips applying
                                // the device result.
                                if (OSNN.getExpireTime() < System.currentTimeMillis()) {
                                    ((MiddlewareImpl.ActivationListener) callback).onActivationResult(1);
                                    return;
                                } else {
                                    ModelManager.getInstance().applyDeviceResult(deviceResult);
                                }
                            } else {
                                OSNN.clearExpireTime();
                                ((MiddlewareImpl.ActivationListener) callback).onActivationResult(1);
                                return;
                            }
                        }
                        ((MiddlewareImpl.ActivationListener) callback).onActivationResult(0);
                    } else {
                        AppPreferences.remove("TOKEN");
                        ((MiddlewareImpl.ActivationListener) callback).onActivationResult(3);
                    }
                    break;
                case 4:
                    OsBaseResult baseResult = JsonUtil.fromJson(s, OsBaseResult.class);
                    if (baseResult != null && baseResult.ok) {
                        // On an ok reply, the device request is posted again with the stored token
                        // through this same handler.
                        ImageUploader.postRequest(AppPreferences.getString("TOKEN"),
                                deviceSerial, appVersion, vid, pid, requestCallback);
                    } else {
                        AppPreferences.remove("TOKEN");
                        ((MiddlewareImpl.ActivationListener) callback).onActivationResult(7);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(String path, Action action, RequestError e) {
            switch (action.ordinal()) {
                case 0:
                case 1:
                case 2:
                    // Failures of the actions handled in cases 0 to 2 clear the token and report
                    // code 4.
                    AppPreferences.remove("TOKEN");
                    ((MiddlewareImpl.ActivationListener) callback).onActivationResult(4);
                    break;
                case 4:
                    // A failure of this action is followed by a fresh device request rather than a
                    // reported result.
                    ImageUploader.postRequest(AppPreferences.getString("TOKEN"),
                            deviceSerial, appVersion, vid, pid, requestCallback);
                    break;
                default:
                    break;
            }
        }
    };

    public interface ActivatorCallback {

    }
}
