/*
 * Decides whether a card may be displayed by applying, in order, its show-count limit, daily time
 * window and deletion time, and filters card lists with the same test. It also answers whether
 * cards or stats need syncing by comparing the last sync time plus an interval with the current
 * time.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.model.Showtime
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.logger.Logger
import java.util.Calendar

/**
 * This class is used to verify if the card
 * can be shown and also validates if the
 * card needs to be synced.
 */
internal class Evaluator(private val logger: Logger) {

    private val tag = "CardsCore_3.3.0_Evaluator"

    fun canShowCardNow(showtime: Showtime): Boolean {
        // A missing start or end time means there is no daily window, so the card may show at any
        // time.
        if (showtime.endTime.isEmpty() || showtime.startTime.isEmpty()) {
            return true
        }
        val timeSplit = showtime.startTime.split(":")
        // Each "HH:mm" value becomes an HHMM number, e.g. "09:30" gives 930 and "18:45" gives
        // 1845; both strings must hold an hour and a minute separated by a colon, or parsing
        // throws.
        val startTime = timeSplit[0].toInt() * 100 + timeSplit[1].toInt()
        val endTimeSplit = showtime.endTime.split(":")
        val endTime = endTimeSplit[0].toInt() * 100 + endTimeSplit[1].toInt()
        val instance = Calendar.getInstance()
        return CoreEvaluator().canShowCampaignNow(
            startTime.toLong(),
            endTime.toLong(),
            instance[Calendar.HOUR_OF_DAY], instance[Calendar.MINUTE]
        )
    }

    /**
     * Checks whether the card has to be shown
     * @return true if the card can be shown.
     */
    fun canShowCard(card: CardMeta, currentTime: Long): Boolean {
        return when {
            // A maxCount of -1 means no limit; otherwise a card already shown maxCount times or
            // more is refused.
            card.displayControl.maxCount != -1L
                    && card.campaignState.totalShowCount >= card.displayControl.maxCount -> {
                logger.log(LogLevel.INFO) { "$tag canShowCard() : Cannot show card, already shown max times. Card-id: ${card.cardId}" }
                false
            }
            !canShowCardNow(card.displayControl.showtime) -> {
                logger.log(LogLevel.INFO) { "$tag canShowCard() : Cannot show card, not in the time slot. Card-id: ${card.cardId}" }
                false
            }
            // deletionTime is in seconds and currentTime in milliseconds, hence the division; with
            // currentTime 5000500, a deletionTime of 4999 has expired while 5000 has not.
            card.deletionTime != -1L && card.deletionTime < currentTime / 1000 -> {
                logger.log(LogLevel.INFO) { "$tag canShowCard() : Card has expired. Card-id: ${card.cardId}" }
                false
            }
            else -> true
        }
    }

    fun getCardsEligibleForDisplay(
        cardList: List<CardMeta>,
        currentTime: Long
    ): List<CardMeta> {
        val list = mutableListOf<CardMeta>()
        cardList.forEach {
            if (canShowCard(it, currentTime)) list.add(it)
        }
        return list
    }

    /**
     * A card sync is due when cards have never synced or the interval has fully passed, e.g. a
     * last sync of 1000 with interval 300 is due at 1301 but not at 1300.
     */
    fun isCardSyncRequired(
        hasCardsSynced: Boolean,
        syncInterval: Long,
        lastSyncTime: Long,
        currentTime: Long
    ) = !hasCardsSynced || (lastSyncTime + syncInterval) < currentTime

    fun isStatSyncRequired(
        lastSyncTime: Long,
        syncInterval: Long,
        currentTime: Long
    ) = (lastSyncTime + syncInterval) < currentTime
}
