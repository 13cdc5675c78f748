/*
 * Builds the in-session attributes for one SDK instance. The visit type comes from a stored
 * first-open flag, the day and time come from utility helpers, and the campaign source comes from
 * the current session of that instance's session handler.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.analytics.internal.SessionHandler
import com.moengage.core.internal.model.InSessionAttributes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.VisitType
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.getDayOfTheWeek
import com.moengage.core.internal.utils.getTimeOfTheDay

internal class MoEngageInSessionAttributesHandler(
    val sdkInstance: SdkInstance
) {

    fun getInSessionAttributes(context: Context): InSessionAttributes {
        // campaignSource is null when the handler has no current session or that session carries
        // no source.
        return InSessionAttributes(
            visitType = getVisitType(context),
            dayOfTheWeek = getDayOfTheWeek(),
            timeOfTheDay = getTimeOfTheDay(),
            campaignSource = SessionHandler.getHandler(context, sdkInstance).session?.source?.source
        )
    }

    fun getVisitType(context: Context): VisitType {
        return if (StorageProvider.commonStorageHelper.getIsFirstAppOpen(context)) {
            VisitType.NEW
        } else {
            VisitType.RETURNING
        }
    }
}
