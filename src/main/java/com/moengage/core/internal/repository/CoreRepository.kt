package com.moengage.core.internal.repository

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.repository.local.LocalRepository
import com.moengage.core.internal.repository.remote.RemoteRepository

/**
 * The core's single entry to an instance's storage and backend.
 */
internal class CoreRepository(
    remoteRepository: RemoteRepository,
    localRepository: LocalRepository,
    sdkInstance: SdkInstance
) : LocalRepository by localRepository, RemoteRepository by remoteRepository
