/*
 * Wraps the campaign info string in its own type, which is usually inlined to a plain String at
 * runtime.
 */
package com.moengage.campaigns.core.internal.model.ulink

@JvmInline
internal value class UniversalLinkParams(val campaignInfo: String)
