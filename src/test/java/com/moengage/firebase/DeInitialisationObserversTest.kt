/*
 * Checks that de-initialising an instance makes the FCM and trigger-evaluator providers drop their
 * cached state observers. The test initialises a real instance and shows that a provider returns
 * the same observer on repeated calls. It then de-initialises and waits until the instance manager
 * no longer holds the app id. A new observer object afterwards shows that the cached entry was
 * removed.
 */
package com.moengage.firebase

import com.moengage.core.deInitialiseAndWait
import com.moengage.core.SdkInitialiser
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.firebase.internal.FcmInstanceProvider
import com.moengage.trigger.evaluator.internal.TriggerEvaluatorInstanceProvider
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job F1: de-initialisation makes the push-token and trigger-evaluator modules drop their state. */
@RunWith(RobolectricTestRunner::class)
class DeInitialisationObserversTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun f1_deInitialisationDropsPushTokenAndTriggerEvaluatorState() {
        // initialise must report success for the instance manager to return the instance on the
        // next line.
        assertTrue(SdkInitialiser.initialise(application, InitConfig("f1-app")))
        val sdk = SdkInstanceManager.getSdkInstance("f1-app")!!
        val fcmObserver = FcmInstanceProvider.getStateObserver(sdk)
        val triggerObserver = TriggerEvaluatorInstanceProvider.getStateObserver(application, sdk)
        assertSame(fcmObserver, FcmInstanceProvider.getStateObserver(sdk))

        deInitialiseAndWait("f1-app")
        // The same sdk object is still passed in; the providers return a new observer because the
        // previous entry was cleared.
        assertNotSame(fcmObserver, FcmInstanceProvider.getStateObserver(sdk))
        assertNotSame(triggerObserver, TriggerEvaluatorInstanceProvider.getStateObserver(application, sdk))
    }
}
