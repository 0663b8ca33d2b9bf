// Stand-in for the synthetic view accessors of res/layout/activity_candidate_info.xml, which the
// kotlin-android-extensions plugin generated (it no longer runs): each access looks the view up in the activity.
@file:Suppress("PackageDirectoryMismatch", "unused")
package kotlinx.android.synthetic.main.activity_candidate_info

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import ru.zenrenix.www.R

/**
 * Looks the view up on each access, unlike the plugin's accessors, which cached views per
 * activity.
 */
inline val Activity.btnNext: Button get() = findViewById(R.id.btnNext)
inline val Activity.textRejected: TextView get() = findViewById(R.id.textRejected)
inline val Activity.scrollFragment: NestedScrollView get() = findViewById(R.id.scrollFragment)
