package ru.zenrenix.www.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.interfaces.ResultListener

/**
 * Where "become a driver" starts: restores the saved candidate, then reads its state from the registration API, or
 * loads the registration settings for a new one. A new, rejected or photo-less candidate goes on to the application
 * (CandidateInfoAct); for one waiting, confirmed or deleted this screen tells so.
 */
class ConditionOfAdmissionAct : AppCompatActivity(), ResultListener {

    companion object {
        @JvmStatic
        fun show(context: Context) {
            context.startActivity(Intent(context, ConditionOfAdmissionAct::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_condition_of_admission)

        // Activity and listener are set before loading, as the load and the server calls report
        // back through them.
        Candidate.setConditionAct(this)
        Candidate.setCandidateListener(this)
        Candidate.loadCandidateState()
        // An unreadable saved candidate starts over.
        if (Candidate.isErrorCandidateState()) Candidate.reCreateCandidate()
        // A token means the candidate exists on the server; without one, the settings are fetched
        // first.
        if (Candidate.candidate.token.isNotEmpty()) Candidate.getCandidateInfo() else Candidate.getSettingsFromServer()
    }

    /** The settings arrived for a candidate not created yet: the application takes this screen's place. */
    fun stopProgressBar() {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        CandidateInfoAct.show(this)
        // Finished so that back from the application does not return here.
        finish()
    }

    /**
     * A code not listed hides the progress bar and leaves the text as it was.
     */
    override fun onResult(code: Int, value: Int) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        val textState = findViewById<TextView>(R.id.textState)
        when (code) {
            // Both go on to the application, which also closes this screen.
            Candidate.CANDIDATE_REJECTED_STATE, Candidate.CANDIDATE_NEED_SEND_PHOTO -> stopProgressBar()
            Candidate.CANDIDATE_NEW_STATE -> textState.setText(R.string.candidate_waiting)
            Candidate.CANDIDATE_CONFIRM_STATE -> textState.text = getString(R.string.candidate_confirmed, Candidate.candidate.driverId)
            Candidate.CANDIDATE_ERROR -> textState.setText(R.string.candidate_is_deleted)
        }
    }
}
