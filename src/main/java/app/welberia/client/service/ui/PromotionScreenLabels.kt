/*
 * Holds fixed composable lambdas that each render one Text, for reuse as button content or field
 * labels on the promotion screen. Lambdas typed with a RowScope receiver fit button content slots,
 * and plain ones fit label or text slots. Each string comes from tr, given a Russian and an
 * English argument.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object, each lambda is built once on first access and shared by every caller.
 */
internal object PromotionScreenLabels {
    val backTextButton: @Composable RowScope.() -> Unit  = {
        Text(text = tr("Назад", "Back"))
    }

    val refreshOutlinedButton: @Composable RowScope.() -> Unit  = {
        Text(text = tr("Обновить", "Refresh"))
    }

    val newCodeLabel: @Composable () -> Unit  = {
        Text(text = tr("Новый код", "New code"))
    }

    val campaignLabel: @Composable () -> Unit  = {
        Text(text = tr("Название кампании", "Campaign label"))
    }

    val trialText: @Composable () -> Unit  = {
        Text(text = tr("Пробный", "Trial"))
    }

    val discountLabel: @Composable () -> Unit  = {
        Text(text = tr("Скидка", "Discount"))
    }

    val discountPercentLabel: @Composable () -> Unit  = {
        Text(text = tr("Скидка, %", "Discount, %"))
    }

    /**
     * The wording promises that a blank field means no activation limit, so any change here must
     * match how that field's value is read.
     */
    val activationLimitLabel: @Composable () -> Unit  = {
        Text(text = tr("Лимит активаций (пусто — без лимита)", "Activation limit (blank for unlimited)"))
    }

    val createButton: @Composable RowScope.() -> Unit  = {
        Text(text = tr("Создать", "Create"))
    }

    val deactivateOutlinedButton: @Composable RowScope.() -> Unit  = {
        Text(text = tr("Отключить", "Deactivate"))
    }

    /**
     * Same content as deactivateOutlinedButton, kept as a separate lambda.
     */
    val deactivateTextButton: @Composable RowScope.() -> Unit  = {
        Text(text = tr("Отключить", "Deactivate"))
    }

    val cancelTextButton: @Composable RowScope.() -> Unit  = {
        Text(text = tr("Отмена", "Cancel"))
    }

    /**
     * A plain composable rather than a RowScope one, so it suits text slots instead of button
     * content.
     */
    val newRedemptionsText: @Composable () -> Unit  = {
        Text(text = tr("Новые активации этого кода станут недоступны.", "New redemptions of this code will be unavailable."))
    }
}
