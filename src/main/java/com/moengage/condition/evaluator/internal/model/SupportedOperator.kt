/*
 * Lists the operators a filter may carry. Each SerialName is the operator string in filter JSON,
 * so changing one stops filters that use the old string from decoding. DateTimeEvaluator acts on
 * ON, BEFORE, AFTER and BETWEEN, and DoubleArrayEvaluator acts on EQUAL_TO, LESS_THAN,
 * GREATER_THAN and BETWEEN.
 */
package com.moengage.condition.evaluator.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Operators a campaign filter may apply to a tracked attribute.
 */
@Serializable
internal enum class SupportedOperator {
    /**
     * EXISTS is the only operator these evaluators pass when a filter has no value. A negated
     * EXISTS is the only filter a missing attribute satisfies.
     */
    @SerialName("exists")
    EXISTS,

    @SerialName("equal_to")
    EQUAL_TO,

    @SerialName("less_than")
    LESS_THAN,

    @SerialName("greater_than")
    GREATER_THAN,

    @SerialName("between")
    BETWEEN,

    @SerialName("in")
    IN,

    @SerialName("contains")
    CONTAINS,

    @SerialName("starts_with")
    STARTS_WITH,

    @SerialName("ends_with")
    ENDS_WITH,

    @SerialName("contains_in_the_following")
    CONTAINS_IN_THE_FOLLOWING,

    @SerialName("starts_with_in_the_following")
    STARTS_WITH_IN_THE_FOLLOWING,

    @SerialName("ends_with_in_the_following")
    ENDS_WITH_IN_THE_FOLLOWING,

    @SerialName("empty")
    EMPTY,

    @SerialName("on")
    ON,

    @SerialName("before")
    BEFORE,

    @SerialName("after")
    AFTER
}
