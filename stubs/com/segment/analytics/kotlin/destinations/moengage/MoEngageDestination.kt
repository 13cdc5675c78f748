// Stand-in for the partner's destination class, shipped by the partner's integration artifact.
// The start checks that it is on the class path when an InitConfig names that partner; core calls
// none of its members.
package com.segment.analytics.kotlin.destinations.moengage

class MoEngageDestination
