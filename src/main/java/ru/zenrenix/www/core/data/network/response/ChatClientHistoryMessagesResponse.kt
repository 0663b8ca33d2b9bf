package ru.zenrenix.www.core.data.network.response

/**
 * The messages of one order's chat with its client, in both directions.
 */
class ChatClientHistoryMessagesResponse(
    val orderId: Long,
    val client: Client,
    val messages: List<Message>
) {

    /**
     * remoteId holds the server's client id, read from the id key.
     */
    class Client(val name: String, val remoteId: Long)

    /**
     * [isIncoming] is true for what the client wrote, false for what the driver sent.
     */
    class Message(val id: Long, val text: String, val isIncoming: Boolean)
}
