package ru.zenrenix.www.core.data.network

import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import ru.zenrenix.www.core.data.network.response.ChatClientHistoryMessagesResponse
import ru.zenrenix.www.core.data.network.response.ChatMessageResponse
import ru.zenrenix.www.core.data.network.response.ChatResponseOpponent

/**
 * The chat part of the taxi server's protocol, owned by Network, which hands it every pushed line of
 * these two commands:
 *
 * `{"cmd":"chat","id":17,"text":"Hello","from":"operator","name":"Anna"}` — one message; `from` is
 * `system`, `operator`, `driver` or `client` (a client message also has `"clientId"` and `"orderId"`);
 * `name` is not needed for `system`; a line with another `from` is ignored.
 *
 * `{"cmd":"clientHistory","orderId":5,"client":{"name":"Ivan","id":77},
 * "messages":[{"id":1,"text":"Hi","incoming":true}]}` — an order's chat with its client; `incoming`
 * is false for the driver's own messages.
 *
 * Both are delivered on a background thread, as their subscribers store them.
 */
class ChatNetwork {

    /**
     * A PublishSubject keeps nothing: a line that comes before anyone subscribes is lost.
     */
    private val messageSubject = PublishSubject.create<ChatMessageResponse>()
    private val clientHistorySubject = PublishSubject.create<ChatClientHistoryMessagesResponse>()

    /**
     * The subject is fed on the caller's thread; observeOn moves delivery to the io scheduler.
     */
    fun observeMessage(): Observable<ChatMessageResponse> =
        messageSubject.observeOn(Schedulers.io())

    fun observeClientHistoryMessages(): Observable<ChatClientHistoryMessagesResponse> =
        clientHistorySubject.observeOn(Schedulers.io())

    fun onMessage(json: JsonObject) {
        // A missing from, or a missing field that the chosen kind needs, throws here, before
        // anything is emitted.
        val opponent = when (json.get("from").asString) {
            "system" -> ChatResponseOpponent.System
            "operator" -> ChatResponseOpponent.Operator(json.get("name").asString)
            "driver" -> ChatResponseOpponent.Driver(json.get("name").asString)
            "client" -> ChatResponseOpponent.Client(
                json.get("name").asString,
                json.get("clientId").asLong,
                json.get("orderId").asLong
            )
            else -> return
        }
        // id and text are read only now, so a missing one also throws before emitting.
        messageSubject.onNext(ChatMessageResponse(json.get("id").asLong, json.get("text").asString, opponent))
    }

    fun onClientHistory(json: JsonObject) {
        val client = json.getAsJsonObject("client")
        clientHistorySubject.onNext(ChatClientHistoryMessagesResponse(
            json.get("orderId").asLong,
            ChatClientHistoryMessagesResponse.Client(client.get("name").asString, client.get("id").asLong),
            json.getAsJsonArray("messages").map { element ->
                val message = element.asJsonObject
                // Every message takes the history's order and client. One message lacking id, text
                // or incoming throws, and nothing of the history is emitted.
                ChatClientHistoryMessagesResponse.Message(
                    message.get("id").asLong,
                    message.get("text").asString,
                    message.get("incoming").asBoolean
                )
            }
        ))
    }
}
