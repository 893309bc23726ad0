/*
 * Declares the backend's group endpoints for Retrofit and builds the one shared client that calls
 * them. Each reply is a BaseResponse envelope, and Gson decodes its data into the classes here.
 * Every request passes through an OkHttp interceptor that rewrites the Authorization header, and
 * callbacks are posted to the main looper.
 */
package me.welrotix.ui.screens

import android.os.Handler
import android.os.Looper
import com.google.gson.annotations.SerializedName
import me.welrotix.net.ApiClient
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** 后端统一信封 {code, msg, data}，code == 0 为成功 */
data class BaseResponse<T>(val code: Int, val msg: String?, val data: T?) {
    /**
     * Computed from code on each read, so it is true only for code 0.
     */
    val success: Boolean? get() = code == 0
}

data class GroupDetailData(
    @SerializedName("name") val groupName: String,
    @SerializedName("avatarUrl") val groupAvatar: String?,
    val notice: String?,
    val ownerXinyuId: String,
    val memberCount: Int,
    val myRole: String,
    val mutedAll: Boolean,
)

/**
 * Gson's default settings omit null fields. A request built with only groupName therefore sends
 * just the name and leaves the avatar and notice untouched in the body.
 */
data class GroupProfileUpdateRequest(
    @SerializedName("name") val groupName: String? = null,
    @SerializedName("avatarUrl") val groupAvatar: String? = null,
    val notice: String? = null,
)

interface ChatApi {
    @GET("api/groups/detail")
    fun getGroupDetail(@Header("Authorization") token: String, @Header("X-Device-Id") deviceId: String, @Query("groupNo") groupNo: String): Call<BaseResponse<GroupDetailData>>

    @GET("api/groups/members")
    fun getGroupMembers(@Header("Authorization") token: String, @Header("X-Device-Id") deviceId: String, @Query("groupNo") groupNo: String): Call<BaseResponse<List<GroupMemberItem>>>

    @POST("api/groups/profile")
    fun updateGroupProfile(@Header("Authorization") token: String, @Header("X-Device-Id") deviceId: String, @Query("groupNo") groupNo: String, @Body body: GroupProfileUpdateRequest): Call<BaseResponse<Unit>>
}

/** Retrofit 入口：与 ApiClient 同一后端，token 以 Bearer 方式发送 */
object XinYuNetwork {
    val http: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val req = chain.request()
        // header() replaces the original value. Callers pass the bare token, and the server
        // receives it prefixed with Bearer.
        chain.proceed(req.newBuilder().header("Authorization", "Bearer " + req.header("Authorization").orEmpty()).build())
    }.build()

    val chatApi: ChatApi = Retrofit.Builder()
        .baseUrl(ApiClient.BASE_URL + "/")
        .client(http)
        // Callbacks run on the main thread, as Retrofit arranges by itself only where it detects the Android runtime.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ChatApi::class.java)
}
