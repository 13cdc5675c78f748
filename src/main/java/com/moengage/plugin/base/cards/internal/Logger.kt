package com.moengage.plugin.base.cards.internal

import com.moengage.core.config.LogConfig
import com.moengage.core.internal.logger.Logger

/**
 * The cards plugin's logger; the plugin serves every instance, so it logs at the default level.
 */
internal val logger = Logger { LogConfig.defaultConfig() }
