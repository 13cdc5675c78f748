package com.moengage.campaigns.core.internal.repository.local;

import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity;
import com.moengage.core.internal.model.network.BaseRequest;

import java.util.List;

/**
 * The module's storage: the stored universal link clicks, and what core keeps that their
 * requests carry. Written in Java, as its callers read the getters as properties.
 */
public interface LocalRepository {

    long addUniversalLinkClick(UniversalLinkClickMetaEntity clickMeta);

    /** Deletes everything the module stored. */
    void clearData();

    /** @return the number of rows deleted */
    int deleteUniversalLinkClick(int id);

    /** @return the number of rows deleted */
    int deleteUniversalLinkClicks();

    BaseRequest getBaseRequest();

    /**
     * Read from core's storage for this instance.
     */
    String getCurrentUserId();

    String getDeviceUniqueId();

    /** The oldest stored clicks first, at most {@code batchSize}. */
    List<UniversalLinkClickMetaEntity> getUniversalLinkClickEntities(int batchSize);

    /**
     * True when the user opted out of data tracking in core.
     */
    boolean isDataTrackingDisabled();

    /** @return the number of rows updated */
    int updateUniversalLinkClick(UniversalLinkClickMetaEntity clickMeta);
}
