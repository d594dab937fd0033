/*
 * Builds the Retrofit client and the VerificationRepository from AppConfig and keeps them on one
 * eagerly created instance, so every caller of getInstance shares a single repository.
 */
package app.session

import app.network.ApiService
import kotlinx.coroutines.Dispatchers
import mrz.scan.VerificationRepository
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The library's services: the verification server's client, at AppConfig.baseUrl, and the
 * repository that talks through it.
 */
class AppServices {
    @JvmField var initialized = false

    lateinit var repository: VerificationRepository
        private set

    /** Builds the services once; clearing initialized makes the next call build them anew. */
    fun init() {
        // Repeated calls do nothing; repository is lateinit, so reading it before the first init
        // throws.
        if (initialized) return
        val apiService = Retrofit.Builder()
            .baseUrl(AppConfig.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        repository = VerificationRepository(apiService, AppConfig.appContext, Dispatchers.IO)
        initialized = true
    }

    companion object {
        private val instance = AppServices()

        @JvmStatic fun getInstance() = instance
    }
}
