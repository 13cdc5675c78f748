package com.moengage.core.internal.model.meta

import android.net.Uri

/**
 * What core hands on from the intent of an activity that starts: its data uri, if any.
 */
internal data class IntentMetaData(val intentUri: Uri?)
