/*
 * Posts two form-encoded values, an fid and a Play Games auth code, each with the calling app's
 * package name, to the account server, and returns each reply as an RxJava Observable of Response.
 * setBaseUrl must run first, because it builds the Retrofit service that both upload methods call;
 * before that the service is null and an upload throws NullPointerException. One instance is
 * shared through a lazily loaded holder class.
 */
package com.velvibex.overseas.micasdk.repository.http;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.velvibex.overseas.micasdk.repository.http.response.Response;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The account server's client. The SDK's init hands it the server's base URL through setBaseUrl
 * before any upload; each upload runs off the main thread.
 */
public class ApiClientAccount {
    /**
     * Replaced by each setBaseUrl call, so every later upload goes to the newest URL.
     */
    private AccountApi accountApi;

    public static ApiClientAccount getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * Loaded on the first getInstance call, and JVM class initialization creates the instance
     * once, even across threads.
     */
    private static class SingleHolder {
        private static final ApiClientAccount INSTANCE = new ApiClientAccount();
    }

    private ApiClientAccount() {
    }

    /**
     * @param baseUrl the account server's base URL, ending in "/"
     */
    public void setBaseUrl(String baseUrl) {
        // Retrofit rejects a base URL that does not end in "/". The IO-scheduler call adapter
        // makes each returned Observable run its request on an IO thread, and Gson turns the JSON
        // body into Response.
        accountApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AccountApi.class);
    }

    public Observable<Response<JsonObject>> uploadUserFcmFid(Activity activity, String fid) {
        // Nothing is sent until the Observable is subscribed.
        return accountApi.uploadUserFcmFid(activity.getPackageName(), fid);
    }

    public Observable<Response<JsonObject>> uploadUserGPGSAuthCode(Activity activity, String authCode) {
        return accountApi.uploadUserGPGSAuthCode(activity.getPackageName(), authCode);
    }

    interface AccountApi {
        /**
         * The paths have no leading slash, so they resolve under the base URL's path instead of
         * replacing it.
         */
        @FormUrlEncoded
        @POST("user/fcm_fid")
        Observable<Response<JsonObject>> uploadUserFcmFid(@Field("package_name") String packageName, @Field("fid") String fid);

        @FormUrlEncoded
        @POST("user/gpgs_auth_code")
        Observable<Response<JsonObject>> uploadUserGPGSAuthCode(@Field("package_name") String packageName, @Field("auth_code") String authCode);
    }
}
