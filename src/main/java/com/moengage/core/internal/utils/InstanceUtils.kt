/*
 * Instance helpers: an application context that falls back to the given context when null, an
 * AccountMeta built from the instance id, and whether an integration partner is configured.
 */
package com.moengage.core.internal.utils

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta

fun getApplicationContext(context: Context): Context = context.applicationContext ?: context

fun SdkInstance.accountMetaForInstance(): AccountMeta = AccountMeta(instanceMeta.instanceId)

internal val SdkInstance.hasPartnerIntegration: Boolean
    get() = initConfig.integrationPartner != null
