package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.remoteconfig.RemoteConfig

/**
 * One initialised SDK instance: its identity, its configuration from the app and from the
 * backend, its logger and its background worker.
 */
class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: InitConfig,
    remoteConfig: RemoteConfig
) {
    /**
     * Volatile because the config is replaced after init while other threads read it; only this
     * module may set it.
     */
    @Volatile
    var remoteConfig: RemoteConfig = remoteConfig
        internal set

    val logger: Logger = Logger { initConfig.log }

    val taskHandler: TaskHandler = TaskHandler(logger, instanceMeta.instanceId)
}
