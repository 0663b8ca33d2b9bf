/*
 * A Retrofit interface for the registration API, whose paths are relative and get joined onto the
 * registration URL setting each time a request is made. create builds the client, and its
 * interceptor rewrites every request URL before it is sent. Every method returns a Call for the
 * caller to run or enqueue, and the body is converted to and from the Data envelopes with Gson.
 */
package ru.zenrenix.www.Retrofit

import androidx.core.content.ContextCompat
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.CandidatePhotoViews
import ru.zenrenix.www.Storage.Candidate.CarColors
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.NewCandidate
import ru.zenrenix.www.Storage.Candidate.ReferralCodeResponse
import java.io.IOException

/**
 * The registration API a would-be driver applies through. A candidate's token goes in the Authorization header.
 */
interface TMApiService {
    /**
     * The Authorization header carries the token exactly as the caller passes it, so any scheme
     * prefix is up to the caller.
     */
    @POST("candidate-photos")
    fun sendPhotoViews(@Header("Authorization") token: String, @Body body: Data<CandidatePhotoViews>): Call<Data<CandidatePhotoViews>>

    @POST("candidates")
    fun createCandidate(@Body body: Data<NewCandidate>): Call<Data<NewCandidate>>

    @GET("candidates/{id}")
    fun getCandidate(@Header("Authorization") token: String, @Path("id") id: String): Call<Data<NewCandidate>>

    @GET("referral-codes/{code}")
    fun checkReferralCode(@Path("code") code: String): Call<Data<ReferralCodeResponse>>

    @GET("settings")
    fun getSettings(): Call<Data<Candidate.SettingsResponse>>

    @GET("colors")
    fun getColors(): Call<Data<ArrayList<CarColors>>>

    @GET("attributes")
    fun getAttributes(): Call<Data<ArrayList<Attribute>>>

    @GET("photo-views")
    fun getPhotoViews(): Call<Data<ArrayList<Attribute>>>

    companion object {
        /**
         * The base URL is the registration URL setting, read at each request, so a changed setting counts at once;
         * without a valid one a request fails as a lost connection does. Callbacks run on the main thread.
         */
        fun create(): TMApiService = Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(OkHttpClient.Builder().addInterceptor { chain ->
                    val url = chain.request().url
                    // Empty text or text that is not an http or https URL yields null. The
                    // IOException thrown then reaches the Call as a failure.
                    val base = Preferences.getRegistrationUrl().trim().toHttpUrlOrNull() ?: throw IOException("No registration URL")
                    // Only the path and query of the request survive. With the setting ending in
                    // segment "api", path "/candidates/5" becomes ".../api/candidates/5" whether
                    // or not the setting ends with a slash, because OkHttp replaces a trailing
                    // empty segment. The query of the setting is replaced by the request's, or
                    // dropped when the request has none. Method, headers and body carry over
                    // through newBuilder.
                    chain.proceed(chain.request().newBuilder().url(base.newBuilder()
                            .addEncodedPathSegments(url.encodedPath.removePrefix("/")).encodedQuery(url.encodedQuery).build()).build())
                }.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(Core.getApplication()))
                .build()
                .create(TMApiService::class.java)
    }
}
