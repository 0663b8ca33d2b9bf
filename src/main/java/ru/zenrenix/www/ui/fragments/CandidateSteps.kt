package ru.zenrenix.www.ui.fragments

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import java.util.Calendar

/** The photo report's tasks, one per photo view in their order, shared by every CandidatePhotoFragment. */
var tasks = PhotoTaskList()

/** Set once Send was tapped with photos missing: the rows still waiting for theirs then show a note. */
var showWarning = false

/** The car form's production years, newest first, after the "not chosen" entry. */
val yearsListInitializer: () -> List<String> = {
    val year = Calendar.getInstance().get(Calendar.YEAR)
    listOf(Core.getString(R.string.year_not_chosen)) + (year downTo year - 30).map { it.toString() }
}
