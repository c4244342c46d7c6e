/*
 * Gets a server-side auth code through MTGooglePGSHelper and uploads it to the account server.
 * requestServerSideAccessAndUpload returns early when that helper class cannot be found or the
 * client id from the init parameters is null or empty. Otherwise it passes the id and a listener
 * to the helper, whose onSuccess hands the code to uploadAuthCode. The upload outcome is only
 * logged, and there is no retry. Upload subscriptions are kept in a set until
 * onSdksGameMainActivityDestroy disposes them.
 */
package com.velvibex.overseas.micasdk.third.gpgs;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.velvibex.baselib.utils.LogCatU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.overseas.micasdk.config.enums.ThirdPartParamsKey;
import com.velvibex.overseas.micasdk.repository.http.ApiClientAccount;
import com.velvibex.overseas.micasdk.repository.http.response.Response;
import com.velvibex.overseas.micasdk.sdk.InterfaceImplHelper;
import com.velvibex.sdk.helper.goolgepgs.MTGooglePGSHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashSet;

public class GooglePgsBridgeHelper {
    /**
     * Subscriptions of started uploads. Entries are not removed on completion, so the set grows by
     * one per upload until clearDisposable.
     */
    private final HashSet<Disposable> disposableSet = new HashSet<>();

    /**
     * Lazy-holder singleton, created by class initialisation when SingleHolder is first used.
     */
    public static GooglePgsBridgeHelper getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final GooglePgsBridgeHelper INSTANCE = new GooglePgsBridgeHelper();
    }

    private GooglePgsBridgeHelper() {
    }

    /**
     * Returns immediately; the auth code arrives later through the listener. Exceptions raised
     * while preparing or starting the request are caught and logged.
     */
    public void requestServerSideAccessAndUpload(final Activity gameActivity) {
        LogCatU.i("GooglePgsBridgeHelper requestServerSideAccessAndUpload");
        try {
            // Checked before any reference to MTGooglePGSHelper runs. A missing class would
            // otherwise raise NoClassDefFoundError, an Error that the catch (Exception) below does
            // not catch.
            if (!GPGSHelperClassWrapper.isClassAvailable) {
                LogCatU.i("GooglePgsBridgeHelper GPGSHelperClass is not Available");
                return;
            }

            // Read by key from the init parameters' extend JSON; a null or empty value ends the
            // call with a warning.
            final String googleClientId = InterfaceImplHelper.getInstance().getValueFromInitParamExtendJson(ThirdPartParamsKey.GOOGLE_CLIENT_ID.getKey());
            if (StringU.isNullOrEmpty(googleClientId)) {
                LogCatU.w("GooglePgsBridgeHelper google client id is null or empty");
                return;
            }
            LogCatU.i("GooglePgsBridgeHelper request, MTGooglePGSHelper request");
            // The listener only uploads on success; onFailure logs and nothing else is tried.
            MTGooglePGSHelper.requestServerSideAccess(gameActivity, googleClientId, true, new MTGooglePGSHelper.OnRequestServerSideAccessListener() {
                @Override
                public void onSuccess(String authCode) {
                    LogCatU.i("GooglePgsBridgeHelper requestServerSideAccessAndUpload onSuccess");
                    uploadAuthCode(gameActivity, authCode);
                }

                @Override
                public void onFailure() {
                    LogCatU.w("GooglePgsBridgeHelper requestServerSideAccessAndUpload onFailure");
                }
            });

        } catch (Exception e) {
            LogCatU.w("GooglePgsBridgeHelper g p g s request error: " + e.getMessage());
        }
    }

    /**
     * A null or empty code is dropped. Otherwise exactly one upload is made; unlike the FCM id
     * upload, a failure is not retried.
     */
    private void uploadAuthCode(Activity activity, @Nullable String authCode) {
        LogCatU.i("GooglePgsBridgeHelper upload  Request");
        if (StringU.isNullOrEmpty(authCode)) {
            LogCatU.w("GooglePgsBridgeHelper upload is null");
            return;
        }

        LogCatU.i("GooglePgsBridgeHelper upload request");

        //// 上传令牌到服务端
        ApiClientAccount.getInstance().uploadUserGPGSAuthCode(activity, authCode)
                .subscribe(new Observer<Response<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<JsonObject> jsonObjectResponse) {
                        try {
                            // Success and failure are both only logged; neither changes any state
                            // here.
                            if (jsonObjectResponse.isSuccess()) {
                                LogCatU.i("GooglePgsBridgeHelper upload request, success");
                            } else {
                                LogU.w("GooglePgsBridgeHelper upload request, fail:\ncode:%s\nmsg:%s", jsonObjectResponse.getCode(), jsonObjectResponse.getMsg());
                            }
                        } catch (Exception e) {
                            LogCatU.w("GooglePgsBridgeHelper upload request, Exception, e : " + e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogCatU.w("GooglePgsBridgeHelper upload request, onError , e : " + e);
                    }

                    @Override
                    public void onComplete() {
                        LogCatU.i("GooglePgsBridgeHelper upload request, onComplete");
                    }
                });
    }

    /**
     * Disposes pending uploads only. A server-side access request already handed to
     * MTGooglePGSHelper is not cancelled, so a later onSuccess still starts a new upload.
     */
    public void onSdksGameMainActivityDestroy() {
        clearDisposable();
    }


    private void addDisposable(Disposable disposable) {
        disposableSet.add(disposable);
    }

    /**
     * Skips subscriptions that are already disposed, then empties the set so it does not keep
     * finished uploads.
     */
    private void clearDisposable() {
        if (disposableSet != null) {
            if (!disposableSet.isEmpty()) {
                for (Disposable disposable : disposableSet) {
                    if (disposable != null) {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                }
                disposableSet.clear();
            }
        }
    }
}
