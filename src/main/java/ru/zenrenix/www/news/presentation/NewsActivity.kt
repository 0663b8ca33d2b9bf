package ru.zenrenix.www.news.presentation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.zenrenix.www.R

/**
 * The news screen an unread-news notification opens.
 */
class NewsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the layout is set; no intent extras are read here.
        setContentView(R.layout.activity_news)
    }
}
