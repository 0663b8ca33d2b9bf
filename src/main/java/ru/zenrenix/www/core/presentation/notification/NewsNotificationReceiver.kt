/*
 * Summarises a broadcast list of unread news into one notification that opens NewsActivity. Titles
 * are deduplicated. If any item is marked important, only important titles are counted and listed;
 * otherwise all titles are used. The summary is shown through
 * notificationDelegate.showNotification as NotificationType.NEWS.
 */
package ru.zenrenix.www.core.presentation.notification

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import javax.inject.Inject
import ru.zenrenix.www.R
import ru.zenrenix.www.core.presentation.extensions.getDrawableFromVector
import ru.zenrenix.www.news.presentation.NewsActivity

class NewsNotificationReceiver @Inject constructor(
    context: Context,
    notificationDelegate: NotificationDelegate
) : BaseNotificationReceiver(context, notificationDelegate) {

    companion object {
        const val BROADCAST_NEWS_ACTION = "BROADCAST_NEWS_ACTION"
        const val BROADCAST_NEWS_ARGUMENT = "BROADCAST_NEWS_ARGUMENT"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the list extra shows nothing.
        val listOfNews = intent.getParcelableArrayListExtra<NotificationNews>(BROADCAST_NEWS_ARGUMENT) ?: return
        // Duplicate titles count once: news titled A, A, B gives a count of 2.
        val listOfUniqueTitles = listOfNews.map { it.title }.distinct()
        val listOfUniqueImportantTitles = listOfNews.filter { it.isImportant }.map { it.title }.distinct()
        // text joins the titles with ", " on one line, and description joins them with newlines;
        // both stop after four titles and end with "..." when there are more, so titles A to E
        // give "A, B, C, D, ...".
        val (title, text, description) = if (listOfUniqueImportantTitles.isNotEmpty()) {
            Triple(
                context.getString(R.string.unread_important_news, listOfUniqueImportantTitles.size.toString()),
                listOfUniqueImportantTitles.joinToString(limit = 4),
                listOfUniqueImportantTitles.joinToString("\n", limit = 4)
            )
        } else {
            Triple(
                context.getString(R.string.unread_news, listOfUniqueTitles.size.toString()),
                listOfUniqueTitles.joinToString(limit = 4),
                listOfUniqueTitles.joinToString("\n", limit = 4)
            )
        }
        val icon = context.getDrawableFromVector(R.drawable.ic_news)?.apply {
            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(context, R.color.colorDark),
                BlendModeCompat.SRC_ATOP
            )
        }
        val intent = Intent(
            activityContext,
            NewsActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
        notificationDelegate.showNotification(title, text, description, icon, intent, NotificationType.NEWS)
    }
}
