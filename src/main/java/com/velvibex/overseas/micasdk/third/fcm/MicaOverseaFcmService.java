/*
 * Firebase messaging service whose onRegistered forwards each id to FcmHelper for caching and
 * upload after login.
 */
package com.velvibex.overseas.micasdk.third.fcm;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.velvibex.baselib.utils.LogCatU;

public class MicaOverseaFcmService extends FirebaseMessagingService {

    // 缓存注册得到的 id，供登录成功后上传
    @Override
    public void onRegistered(@NonNull String token) {
        super.onRegistered(token);
        LogCatU.i("onRegistered");
        LogCatU.d("onRegistered: " + token);
        FcmHelper.getInstance().onFcmRegistered(token);
    }


    @Override
    public void onNewToken(@NonNull String token) {
        // The new token is not passed to FcmHelper; only onRegistered feeds it.
        super.onNewToken(token);
    }
}
