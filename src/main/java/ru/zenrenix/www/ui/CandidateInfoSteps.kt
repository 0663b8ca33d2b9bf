package ru.zenrenix.www.ui

import ru.zenrenix.www.ui.fragments.CandidateCarFragment
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment
import ru.zenrenix.www.ui.fragments.WorksheetFragment

// The steps of CandidateInfoAct.

fun createDriverFragment() = CandidateDriverFragment()

/**
 * Each call makes a new fragment; nothing is cached or reused between steps.
 */
fun createWorksheetFragment() = WorksheetFragment()

fun createCarFragment() = CandidateCarFragment()

fun createPhotoFragment() = CandidatePhotoFragment()
