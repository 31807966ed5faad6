/*
 * Provides a full-width button that opens a notice about the data the app sends, plus the notice
 * dialog itself. Neither composable holds any visibility state. The caller shows the dialog from
 * the button's onClick and hides it in onDismiss. Both the Close button and a back press or a tap
 * outside the dialog invoke onDismiss. The dialog body renders each entry of
 * ServiceDataNoticeScreenSections as a titled section inside a scrollable column of capped height.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DataNoticeButton(
    onClick: () -> Unit,
) {
    // A minimum height of 48dp keeps the touch target at the Material minimum, and the test tag
    // lets UI tests find and click the button.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("data-notice-open"),
    ) {
        // A null content description marks the icon as decorative, because the text beside it
        // already labels the button.
        Icon(
            imageVector = Icons.Outlined.PrivacyTip,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = "What data this app sends",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun ServiceDataNotice(
    onDismiss: () -> Unit,
) {
    // The body is capped at 480dp and scrolls, so long notice text cannot push the Close button
    // off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "What data this app sends",
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Sections appear in the list's iteration order, 12dp apart, and an empty list
                // leaves the body blank.
                for (section in ServiceDataNoticeScreenSections) {
                    NoticeSection(title = section.title, body = section.body)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("data-notice-close"),
            ) {
                // Close calls the same onDismiss as outside taps and back presses, so every way of
                // closing behaves the same.
                Text("Close")
            }
        },
    )
}

/**
 * Stacks a small semibold title above body text, 4dp apart, with a little bottom padding.
 */
@Composable
internal fun NoticeSection(
    title: String,
    body: String,
) {
    Column(
        modifier = Modifier.padding(bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
