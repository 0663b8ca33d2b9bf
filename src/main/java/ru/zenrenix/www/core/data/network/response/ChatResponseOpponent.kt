package ru.zenrenix.www.core.data.network.response

/**
 * Who wrote a chat message the taxi server pushed.
 */
sealed class ChatResponseOpponent {

    /**
     * One shared object: a system message carries no name or id of its own.
     */
    object System : ChatResponseOpponent()

    class Operator(val name: String) : ChatResponseOpponent()

    class Driver(val name: String) : ChatResponseOpponent()

    /**
     * A client writes within an order, so its messages are stored per order as the client history is.
     */
    class Client(val name: String, val remoteId: Long, val orderId: Long) : ChatResponseOpponent()
}
