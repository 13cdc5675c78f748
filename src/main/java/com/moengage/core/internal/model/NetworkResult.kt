/*
 * A closed set of outcomes: ResultSuccess carries typed data, and ResultFailure carries nothing.
 */
package com.moengage.core.internal.model

/**
 * A parsed network outcome.
 */
internal sealed class NetworkResult

internal class ResultSuccess<T>(val data: T) : NetworkResult()

internal class ResultFailure : NetworkResult()
