/*
 * Fronts universal link click storage and sync for one SDK instance by implementing both the local
 * and remote repository interfaces and forwarding each override to the matching wrapped
 * repository. Extra overloads take the UniversalLinkClickMeta model and convert it to or from
 * UniversalLinkClickMetaEntity with ModelMapper. Adding and syncing through the model also check
 * that the SDK is operational first. Instances are built and cached per instance id through the
 * companion's repository extension, and removeInstance drops a cached one so that a later call
 * builds a new one.
 */
package com.moengage.campaigns.core.internal.repository

import android.content.Context
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.campaigns.core.internal.repository.local.LocalRepository
import com.moengage.campaigns.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.campaigns.core.internal.repository.remote.ApiManager
import com.moengage.campaigns.core.internal.repository.remote.RemoteRepository
import com.moengage.campaigns.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.campaigns.core.internal.repository.util.ModelMapper
import com.moengage.campaigns.core.internal.repository.util.NetworkPayloadBuilder
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.AppMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.state.isOperational

@Suppress("TooManyFunctions")
internal class CampaignsCoreRepository private constructor(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) : LocalRepository, RemoteRepository {

    private val tag = "CAMPAIGNS_CORE_1.4.0_CampaignsCoreRepository"

    fun syncUniversalLinkClick(
        universalLinkClickMeta: UniversalLinkClickMeta,
        appMeta: AppMeta
    ): NetworkResponse {
        sdkInstance.logger.log { "$tag syncUniversalLinkClick(): $universalLinkClickMeta" }
        // This check runs before the payload is built. A disabled account or SDK throws
        // NetworkRequestDisabledException and no request is made, so callers must handle that
        // exception.
        if (!sdkInstance.isOperational()) {
            throw NetworkRequestDisabledException("Account/SDK disabled.")
        }
        // The payload combines the base request, the click and app metadata, and the user and
        // device ids read from local storage at call time. Here baseRequest resolves through
        // getBaseRequest to the local repository.
        val data = NetworkPayloadBuilder(sdkInstance).buildUniversalLinkClickTrackRequestData(
            baseRequest,
            universalLinkClickMeta,
            appMeta,
            localRepository.currentUserId,
            localRepository.deviceUniqueId
        )
        // This resolves to the override that takes the built request data, which hands it to the
        // remote repository.
        return syncUniversalLinkClick(data)
    }

    override fun addUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Long {
        return localRepository.addUniversalLinkClick(clickMeta)
    }

    fun addUniversalLinkClick(universalLinkClickMeta: UniversalLinkClickMeta): Long {
        sdkInstance.logger.log { "$tag addUniversalLinkClick(): $universalLinkClickMeta" }
        // Adding is guarded the same way as syncing, so nothing is stored while the SDK is not
        // operational.
        if (!sdkInstance.isOperational()) {
            throw NetworkRequestDisabledException("Account/SDK disabled.")
        }
        val entity = ModelMapper().universalClickMetaToMetaEntity(universalLinkClickMeta)
        // Returns the value that the local repository gives back for the inserted entity.
        return addUniversalLinkClick(entity)
    }

    override fun clearData() {
        return localRepository.clearData()
    }

    override fun deleteUniversalLinkClick(id: Int): Int {
        return localRepository.deleteUniversalLinkClick(id)
    }

    override fun deleteUniversalLinkClicks(): Int {
        return localRepository.deleteUniversalLinkClicks()
    }

    override fun getBaseRequest(): BaseRequest {
        return localRepository.baseRequest
    }

    override fun getCurrentUserId(): String? {
        return localRepository.currentUserId
    }

    override fun getDeviceUniqueId(): String? {
        return localRepository.deviceUniqueId
    }

    override fun getUniversalLinkClickEntities(batchSize: Int): List<UniversalLinkClickMetaEntity> {
        return localRepository.getUniversalLinkClickEntities(batchSize)
    }

    override fun isDataTrackingDisabled(): Boolean {
        return localRepository.isDataTrackingDisabled
    }

    override fun syncUniversalLinkClick(request: UniversalLinkClickTrackRequestData): NetworkResponse {
        return remoteRepository.syncUniversalLinkClick(request)
    }

    override fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Int {
        return localRepository.updateUniversalLinkClick(clickMeta)
    }

    /**
     * Unlike the model-based add and sync, this overload does not check the operational state
     * before writing.
     */
    fun updateUniversalLinkClick(universalLinkClickMeta: UniversalLinkClickMeta): Int {
        sdkInstance.logger.log { "$tag updateUniversalLinkClick(): $universalLinkClickMeta" }
        val entity = ModelMapper().universalClickMetaToMetaEntity(universalLinkClickMeta)
        return updateUniversalLinkClick(entity)
    }

    /**
     * Reads stored entities for the given batchSize through the local repository and maps each one
     * back to the model. A single mapper is reused for the whole list.
     */
    fun getUniversalLinkClick(batchSize: Int): List<UniversalLinkClickMeta> {
        sdkInstance.logger.log { "$tag getUniversalLinkClick(): $batchSize" }
        val modelMapper = ModelMapper()
        return getUniversalLinkClickEntities(batchSize).map {
            modelMapper.universalClickMetaEntityToClickMeta(it)
        }
    }

    companion object {
        private val instanceProvider = CachedInstanceProvider<CampaignsCoreRepository>()

        fun SdkInstance.repository(
            context: Context
        ): CampaignsCoreRepository {
            // The builder lambda creates a repository for this instance id only when the provider
            // has none cached. Later calls with a different context reuse the cached repository
            // until removeInstance clears it.
            return instanceProvider.getOrPut(this.instanceMeta.instanceId) {
                val interceptorHandlers = CoreInternalHelper.getInterceptorRequestHandlers(context, this)
                // The remote side sends its requests through an ApiManager that carries the
                // interceptor handlers obtained for this context and instance.
                val apiManager = ApiManager(this, interceptorHandlers)
                val remoteRepository = RemoteRepositoryImpl(
                    apiManager,
                    this
                )
                // The local side reads and writes through the data accessor obtained for this
                // context and instance.
                val dataAccessor = CoreInternalHelper.getDataAccessor(context, this)
                val localRepository = LocalRepositoryImpl(
                    context = context,
                    dataAccessor = dataAccessor,
                    sdkInstance = this
                )
                return@getOrPut CampaignsCoreRepository(
                    remoteRepository,
                    localRepository,
                    this
                )
            }
        }

        /**
         * Drops the cached repository for instanceId so that the next repository call builds a
         * fresh one.
         */
        fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }
    }
}
