package ru.zenrenix.www.core.data.network.response

/**
 * One incoming chat message; [id] is the server's message id.
 */
class ChatMessageResponse(
    val id: Long,
    val text: String,
    val opponent: ChatResponseOpponent
)
