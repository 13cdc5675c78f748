/*
 * Table-driven checks of single filters. Each row pairs an expected result with the inner fields
 * of one filter. check wraps those fields as the only element of a filters array and evaluates
 * them against the tracked attributes. Rows are grouped by data type (strings, doubles, string and
 * double arrays, datetimes), then negation and existence, and last the inputs that must give
 * false. The filter text is the assertion message, so a failing row names itself.
 */
package com.moengage.condition.evaluator

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each row: expected result, then the filter's JSON fields for one attribute of [tracked]. */
@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {

    /**
     * now is the instant at construction, so the relative datetime rows measure from it. blank
     * holds only spaces and empty is an empty array.
     */
    private val tracked = """{"s":"Hello World","blank":"  ","n":10,"sa":["apple","Banana"],"na":[1,5,9],
        "empty":[],"d":"2024-05-10T12:00:00Z","now":"${Clock.System.now()}"}"""

    /**
     * A fresh evaluator parses every row against the given attributes, which default to tracked.
     */
    private fun check(vararg rows: Pair<Boolean, String>, attributes: String = tracked) = rows.forEach { (expected, filter) ->
        val campaign = Json.parseToJsonElement("""{"filters":[{$filter}]}""").jsonObject
        assertEquals(filter, expected, ConditionEvaluator().evaluate(campaign, Json.parseToJsonElement(attributes).jsonObject))
    }

    /**
     * Builds a filter on s, case-insensitive unless case is set.
     */
    private fun s(op: String, value: String, case: Boolean = false) =
        """"name":"s","data_type":"string","operator":"$op","value":$value,"case_sensitive":$case"""

    /**
     * An empty in list fails, and less_than on a string fails. A whitespace-only value counts as
     * empty. Without the case_sensitive key even an exact match fails.
     */
    @Test
    fun stringOperatorsAndCaseSensitivity() = check(
        true to s("equal_to", "\"hello world\""),
        false to s("equal_to", "\"hello world\"", case = true),
        true to s("equal_to", "\"Hello World\"", case = true),
        true to s("in", """["x","HELLO WORLD"]"""),
        false to s("in", "[]"),
        true to s("contains", "\"LO WO\""),
        true to s("starts_with", "\"hell\""),
        false to s("ends_with", "\"hello\""),
        true to s("contains_in_the_following", """["zz","o w"]"""),
        true to s("starts_with_in_the_following", """["zz","he"]"""),
        false to s("ends_with_in_the_following", """["zz","he"]"""),
        true to """"name":"blank","data_type":"string","operator":"empty","value":"","case_sensitive":true""",
        false to s("less_than", "\"a\""),
        false to """"name":"s","data_type":"string","operator":"equal_to","value":"Hello World""""
    )

    /**
     * Builds a filter on n, which is 10, with extra fields appended as raw JSON.
     */
    private fun n(op: String, value: String, extra: String = "") =
        """"name":"n","data_type":"double","operator":"$op","value":$value$extra"""

    /**
     * between includes its bound, so 10 lies in 10 to 12, but without value1 it fails. contains
     * does not apply to doubles.
     */
    @Test
    fun doubleOperators() = check(
        true to n("equal_to", "10.0"),
        true to n("less_than", "10.5"),
        false to n("greater_than", "10"),
        true to n("between", "10", ""","value1":12"""),
        false to n("between", "1"),
        true to n("in", "[3,10]"),
        false to n("contains", "1")
    )

    /**
     * Builds a case-insensitive filter on sa, which holds apple and Banana, with the array filter
     * type given.
     */
    private fun sa(op: String, value: String, type: String, extra: String = "") =
        """"name":"sa","data_type":"string_array","operator":"$op","value":$value,"case_sensitive":false,"array_filter_type":"$type"$extra"""

    /**
     * all_of needs every element to pass: both elements contain a, but only Banana starts with b.
     * The empty array fails all_of rather than passing vacuously.
     */
    @Test
    fun stringArrayAnyOfAndAllOf() = check(
        true to sa("equal_to", "\"BANANA\"", "any_of"),
        false to sa("equal_to", "\"banana\"", "all_of"),
        true to sa("contains", "\"a\"", "all_of"),
        false to sa("starts_with", "\"b\"", "all_of"),
        true to sa("ends_with", "\"e\"", "any_of"),
        true to sa("in", """["banana","x"]""", "any_of"),
        false to sa("in", """["banana","x"]""", "all_of"),
        true to sa("in", """["banana","apple"]""", "all_of"),
        // Negate evaluates ANY_OF and inverts it: no element is "apple".
        false to sa("equal_to", "\"apple\"", "all_of", ""","negate":true"""),
        false to """"name":"empty","data_type":"string_array","operator":"contains","value":"","case_sensitive":false,"array_filter_type":"all_of""""
    )

    /**
     * Builds a filter on na, which holds 1, 5 and 9.
     */
    private fun na(op: String, value: String, type: String, extra: String = "") =
        """"name":"na","data_type":"double_array","operator":"$op","value":$value,"array_filter_type":"$type"$extra"""

    /**
     * between 0 and 9 passes for every element because 9 is included, but without value1 it fails.
     * The empty array fails all_of.
     */
    @Test
    fun doubleArrayAnyOfAndAllOf() = check(
        true to na("equal_to", "5", "any_of"),
        false to na("equal_to", "5", "all_of"),
        true to na("greater_than", "0", "all_of"),
        false to na("less_than", "1", "any_of"),
        true to na("between", "0", "all_of", ""","value1":9"""),
        false to na("between", "0", "all_of"),
        false to """"name":"empty","data_type":"double_array","operator":"greater_than","value":0,"array_filter_type":"all_of""""
    )

    /**
     * Builds a datetime filter whose value is a string read according to value_type.
     */
    private fun d(name: String, op: String, value: String, type: String, extra: String = "") =
        """"name":"$name","data_type":"datetime","operator":"$op","value":"$value","value_type":"$type"$extra"""

    /**
     * The relative rows compare the now attribute with a count taken in the past or future
     * direction. The absolute rows put the d value inside May 1 to June 1, outside a range
     * starting May 11, and fail when value1 is missing.
     */
    @Test
    fun dateTimeOperatorsByValueType() = check(
        true to d("now", "on", "0", "past"),
        true to d("now", "after", "1", "past"),
        false to d("now", "after", "1", "future"),
        true to d("now", "before", "2", "future"),
        true to d("d", "between", "2024-05-01T00:00:00Z", "absolute", ""","value1":"2024-06-01T00:00:00Z""""),
        false to d("d", "between", "2024-05-11T00:00:00Z", "absolute", ""","value1":"2024-06-01T00:00:00Z""""),
        false to d("d", "between", "2024-05-01T00:00:00Z", "absolute")
    )

    /**
     * Negation inverts exists both ways, but a negated equal_to on a missing attribute still
     * fails. A negated mismatch on n passes.
     */
    @Test
    fun negateExistsAndMissingAttribute() = check(
        true to """"name":"n","data_type":"double","operator":"exists"""",
        false to """"name":"n","data_type":"double","operator":"exists","negate":true""",
        true to """"name":"gone","data_type":"string","operator":"exists","negate":true""",
        false to """"name":"gone","data_type":"string","operator":"exists"""",
        false to """"name":"gone","data_type":"double","operator":"equal_to","value":1,"negate":true""",
        true to n("equal_to", "11", ""","negate":true""")
    )

    /**
     * A negated double comparison on a string attribute fails instead of inverting. So do an
     * unknown operator, a boolean type with a numeric value, a missing data type, and a datetime
     * value that does not parse.
     */
    @Test
    fun badInputGivesFalse() {
        check(
            false to n("equal_to", "10", ""","negate":true""").replace("\"n\"", "\"s\""),
            false to """"name":"n","data_type":"double","operator":"unknown","value":10""",
            false to """"name":"n","data_type":"boolean","operator":"equal_to","value":10""",
            false to """"name":"n","operator":"equal_to","value":10""",
            false to d("d", "on", "soon", "past")
        )
        // A filters field that is an object rather than an array fails, unlike the empty list that
        // passes.
        val notArray = Json.parseToJsonElement("""{"filters":{"name":"n"}}""").jsonObject
        assertEquals(false, ConditionEvaluator().evaluate(notArray, Json.parseToJsonElement(tracked).jsonObject))
    }
}
