package ru.zenrenix.www.ui

import com.google.gson.JsonObject
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.ui.fragments.CandidateCarFragment
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment
import ru.zenrenix.www.ui.fragments.WorksheetFragment

// The steps of CandidateInfoAct, and Candidate's properties in the form the activity reads them.

fun createDriverFragment() = CandidateDriverFragment()

fun createWorksheetFragment() = WorksheetFragment()

fun createCarFragment() = CandidateCarFragment()

fun createPhotoFragment() = CandidatePhotoFragment()

fun Candidate.getCandidate() = candidate

fun Candidate.getCandidateAttrs() = candidateAttrs

fun Candidate.getJsonDriver(): JsonObject? = jsonDriver

fun Candidate.getAfterCreateCandidateSubject() = afterCreateCandidateSubject

fun Candidate.getAfterSendPhotoSubject() = afterSendPhotoSubject
