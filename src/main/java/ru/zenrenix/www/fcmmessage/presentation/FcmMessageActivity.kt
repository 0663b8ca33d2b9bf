package ru.zenrenix.www.fcmmessage.presentation

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import ru.zenrenix.www.R

/**
 * One news message from a push: its title, text and date.
 */
class FcmMessageActivity : AppCompatActivity() {

    companion object {
        const val ARGUMENT_MESSAGE_TITLE = "ARGUMENT_MESSAGE_TITLE"
        const val ARGUMENT_MESSAGE_TEXT = "ARGUMENT_MESSAGE_TEXT"
        /** A Serializable LocalDateTime. */
        const val ARGUMENT_MESSAGE_DATE = "ARGUMENT_MESSAGE_DATE"
        /** True when started alone from a notification, false when opened over the running app. */
        const val ARGUMENT_IS_ACTIVITY_STARTED_FROM_NEW_TASK = "ARGUMENT_IS_ACTIVITY_STARTED_FROM_NEW_TASK"

        /**
         * Two-digit day and month, four-digit year, then the 24-hour clock with minutes.
         */
        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fcm_message)
        // A missing extra leaves the view empty, since getStringExtra then gives null.
        findViewById<TextView>(R.id.textMessageTitle).text = intent.getStringExtra(ARGUMENT_MESSAGE_TITLE)
        findViewById<TextView>(R.id.textMessageText).text = intent.getStringExtra(ARGUMENT_MESSAGE_TEXT)
        // A missing date extra gives null, and the safe call leaves the date blank rather than
        // throwing.
        findViewById<TextView>(R.id.textMessageDate).text =
            (intent.getSerializableExtra(ARGUMENT_MESSAGE_DATE) as LocalDateTime?)?.format(DATE_FORMATTER)
    }
}
