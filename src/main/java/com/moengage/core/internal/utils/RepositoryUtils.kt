/*
 * Lets instance code get its CoreRepository from CoreInstanceProvider as an extension call.
 */
package com.moengage.core.internal.utils

import android.content.Context
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.repository.CoreRepository

internal fun SdkInstance.coreRepository(context: Context): CoreRepository =
    CoreInstanceProvider.getRepositoryForInstance(context, this)
