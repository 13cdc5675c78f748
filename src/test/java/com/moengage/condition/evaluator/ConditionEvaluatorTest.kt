/*
 * Evaluates a nested campaign filter against a fixed attribute map, and a flat filter in JSON form
 * against JSON attributes, so the evaluator is exercised with both input forms. The nested
 * campaign has an AND root holding an OR group, an array group where a single element must pass
 * every filter, and an object group read from a nested map. The last checks show that empty
 * filters pass.
 */
package com.moengage.condition.evaluator

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConditionEvaluatorTest {

    /**
     * price 250 and the tags decide the OR group. Only b2 has a quantity over 3, and the zip
     * starts with 411.
     */
    private val attributes = mapOf(
        "city" to "Pune",
        "price" to 250,
        "tags" to listOf("new", "sale"),
        "items" to listOf(mapOf("sku" to "a1", "qty" to 2), mapOf("sku" to "b2", "qty" to 5)),
        "address" to mapOf("zip" to "411001")
    )

    /**
     * Every filter built here is case-insensitive, so PUNE matches Pune.
     */
    private fun filter(name: String, type: String, operator: String, value: Any) = mapOf(
        "name" to name, "data_type" to type, "operator" to operator, "value" to value, "case_sensitive" to false
    )

    /**
     * The SKU and price ceiling vary, so one campaign can be made to pass or fail.
     */
    private fun campaign(sku: String, maxPrice: Int) = mapOf(
        "filter_operator" to "and",
        "filters" to listOf(
            filter("city", "string", "equal_to", "PUNE"),
            mapOf(
                "filter_operator" to "or",
                "filters" to listOf(
                    filter("price", "double", "less_than", maxPrice),
                    filter("tags", "string_array", "in", listOf("sale", "promo"))
                )
            ),
            // One element of the array must satisfy the whole group.
            mapOf(
                "filter_operator" to "and", "data_type" to "array", "name" to "items",
                "filters" to listOf(filter("sku", "string", "equal_to", sku), filter("qty", "double", "greater_than", 3))
            ),
            mapOf(
                "filter_operator" to "and", "data_type" to "object", "name" to "address",
                "filters" to listOf(filter("zip", "string", "starts_with", "411"))
            )
        )
    )

    @Test
    fun evaluatesCampaignFiltersInBothForms() {
        val evaluator = ConditionEvaluator()
        // With b2, price 250 is not below 100 but the tag sale matches, so the OR passes. b2 has
        // qty 5, above 3, so the array group passes too.
        assertTrue(evaluator.evaluate(campaign("b2", 100), attributes))
        // a1 has qty 2: no single item satisfies the nested group.
        assertFalse(evaluator.evaluate(campaign("a1", 100), attributes))

        // Delhi fails its case-sensitive match, but 250 lies between 200 and 300, so the OR
        // passes.
        val json = Json.parseToJsonElement(
            """{"filter_operator":"or","filters":[
               {"name":"city","data_type":"string","operator":"equal_to","value":"Delhi","case_sensitive":true},
               {"name":"price","data_type":"double","operator":"between","value":200,"value1":300}]}"""
        ).jsonObject
        val tracked = Json.parseToJsonElement("""{"city":"Pune","price":250}""").jsonObject
        assertTrue(evaluator.evaluate(json, tracked))
        val outOfRange = Json.parseToJsonElement("""{"city":"Pune","price":350}""").jsonObject
        // At 350 the price is outside 200 to 300 and the city still fails, giving false.
        assertFalse(evaluator.evaluate(json, outOfRange))

        // An empty filter list and a campaign with no filters key both pass.
        assertTrue(evaluator.evaluate(mapOf("filters" to emptyList<Any>()), attributes))
        assertTrue(evaluator.evaluate(emptyMap(), attributes))
    }
}
