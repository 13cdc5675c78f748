/*
 * Adds two FrequencyData records field by field, so that two sets of counts merge into one total.
 */
package com.moengage.inapp.internal.model.frequencycapping

/**
 * Sums each of the six counts with plain Int addition. For example, allCampaigns 2 plus 3 gives 5.
 */
internal operator fun FrequencyData.plus(other: FrequencyData): FrequencyData =
    FrequencyData(
        allCampaigns = (other.allCampaigns + this.allCampaigns),
        sessionStart = (other.sessionStart + this.sessionStart),
        screenLoad = (other.screenLoad + this.screenLoad),
        customEvent = (other.customEvent + this.customEvent),
        allTags = (other.allTags + this.allTags),
        anyTags = (this.anyTags + other.anyTags)
    )
