/*
 * Converts InitConfig to and from any kotlinx.serialization format through a hand-written
 * KSerializer rather than a generated one. The descriptor fixes sixteen named elements at indices
 * 0 to 15. serialize writes every element at its index. deserialize starts from a fresh InitConfig
 * and overwrites only the fields whose index the decoder reports. All three must agree on index,
 * name and serializer, so any added or moved field needs matching edits in each place.
 */
package com.moengage.core.internal.serializers

import com.moengage.core.DataCenter
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.ProjectConfig
import com.moengage.core.config.PushConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.initialisation.InitialisationConfigSource
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class InitConfigSerializer : KSerializer<InitConfig> {

    /**
     * Element order sets the indices used below: appId is 0 and projectConfig is 15. The names
     * become the keys in keyed formats such as JSON, so renaming one breaks reading data written
     * under the old name.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("InitConfig") {
            element<String>("appId")
            element<DataCenter>("dataCenter")
            element<CardConfig>("cardConfig")
            element<PushConfig>("push")
            element<LogConfig>("log")
            element<TrackingOptOutConfig>("trackingOptOut")
            element<RttConfig>("rtt")
            element<InAppConfig>("inApp")
            element<DataSyncConfig>("dataSync")
            // This is the only element declared nullable, which matches the nullable serializer
            // used for index 9 in both methods.
            element<IntegrationPartner?>("integrationPartner")
            element<StorageSecurityConfig>("storageSecurityConfig")
            element<NetworkRequestConfig>("networkRequestConfig")
            element<UserRegistrationConfig>("userRegistrationConfig")
            element<MoEngageEnvironmentConfig>("environmentConfig")
            element<InitialisationConfigSource>("source")
            element<ProjectConfig>("projectConfig")
        }

    override fun serialize(encoder: Encoder, value: InitConfig) {
        // Every element write must happen between beginStructure and the endStructure call at the
        // end of this method.
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
        compositeEncoder.encodeStringElement(descriptor, 0, value.appId)
        compositeEncoder.encodeSerializableElement(descriptor, 1, DataCenter.serializer(), value.dataCenter)
        compositeEncoder.encodeSerializableElement(descriptor, 2, CardConfig.serializer(), value.cardConfig)
        compositeEncoder.encodeSerializableElement(descriptor, 3, PushConfig.serializer(), value.push)
        compositeEncoder.encodeSerializableElement(descriptor, 4, LogConfig.serializer(), value.log)
        compositeEncoder.encodeSerializableElement(
            descriptor,
            5,
            TrackingOptOutConfig.serializer(),
            value.trackingOptOut
        )
        compositeEncoder.encodeSerializableElement(descriptor, 6, RttConfig.serializer(), value.rtt)
        compositeEncoder.encodeSerializableElement(descriptor, 7, InAppConfig.serializer(), value.inApp)
        compositeEncoder.encodeSerializableElement(descriptor, 8, DataSyncConfig.serializer(), value.dataSync)
        // The nullable wrapper lets a missing integration partner be written as null. The plain
        // serializer accepts only non-null values.
        compositeEncoder.encodeSerializableElement(
            descriptor,
            9,
            IntegrationPartner.serializer().nullable,
            value.integrationPartner
        )
        compositeEncoder.encodeSerializableElement(
            descriptor,
            10,
            StorageSecurityConfig.serializer(),
            value.storageSecurityConfig
        )
        compositeEncoder.encodeSerializableElement(
            descriptor,
            11,
            NetworkRequestConfig.serializer(),
            value.networkRequestConfig
        )
        compositeEncoder.encodeSerializableElement(
            descriptor,
            12,
            UserRegistrationConfig.serializer(),
            value.userRegistrationConfig
        )
        compositeEncoder.encodeSerializableElement(
            descriptor,
            13,
            MoEngageEnvironmentConfig.serializer(),
            value.environmentConfig
        )
        compositeEncoder.encodeSerializableElement(
            descriptor,
            14,
            InitialisationConfigSource.serializer(),
            value.source
        )
        compositeEncoder.encodeSerializableElement(
            descriptor,
            15,
            ProjectConfig.serializer(),
            value.projectConfig
        )
        // Closes the structure opened above, after all sixteen elements have been written in index
        // order.
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): InitConfig {
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
        // Starts from an InitConfig built with an empty appId. Any field absent from the input
        // keeps the value this constructor gives it. For example, input holding only appId and log
        // leaves the other fourteen fields as constructed.
        val initConfig = InitConfig("")
        // Elements may arrive in any order, so the loop reads indices until DECODE_DONE. If an
        // index appears twice, the later value overwrites the earlier one.
        loop@ while (true) {
            // Each branch reads with the same index and serializer that serialize used for that
            // element, so data written by this class reads back into the same fields.
            when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break@loop
                0 -> initConfig.appId = compositeDecoder.decodeStringElement(descriptor, index = 0)
                1 -> initConfig.dataCenter =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 1, DataCenter.serializer())
                2 -> initConfig.cardConfig =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 2, CardConfig.serializer())
                3 -> initConfig.push =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 3, PushConfig.serializer())
                4 -> initConfig.log =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 4, LogConfig.serializer())
                5 -> initConfig.trackingOptOut = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 5,
                    TrackingOptOutConfig.serializer()
                )
                6 -> initConfig.rtt =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 6, RttConfig.serializer())
                7 -> initConfig.inApp =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 7, InAppConfig.serializer())
                8 -> initConfig.dataSync =
                    compositeDecoder.decodeSerializableElement(descriptor, index = 8, DataSyncConfig.serializer())
                // An explicit null in the input sets integrationPartner to null rather than
                // keeping the constructed value.
                9 -> initConfig.integrationPartner = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 9,
                    IntegrationPartner.serializer().nullable
                )
                10 -> initConfig.storageSecurityConfig = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 10,
                    StorageSecurityConfig.serializer()
                )
                11 -> initConfig.networkRequestConfig = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 11,
                    NetworkRequestConfig.serializer()
                )
                12 -> initConfig.userRegistrationConfig = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 12,
                    UserRegistrationConfig.serializer()
                )
                13 -> initConfig.environmentConfig = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 13,
                    MoEngageEnvironmentConfig.serializer()
                )
                14 -> initConfig.source = compositeDecoder.decodeSerializableElement(
                    descriptor,
                    index = 14,
                    InitialisationConfigSource.serializer()
                )
                // Here the index is passed positionally, but it is still 15 and matches the
                // descriptor.
                15 -> initConfig.projectConfig =
                    compositeDecoder.decodeSerializableElement(descriptor, 15, ProjectConfig.serializer())
            }
        }
        // endStructure is called only after DECODE_DONE, once every element present in the input
        // has been consumed.
        compositeDecoder.endStructure(descriptor)
        // Returns the single instance that each branch above filled in place.
        return initConfig
    }
}
