/*
 * Keeps the crew states the taxi server offers, rebuilt from each "crewStates" message and from
 * the auth answer. While building, the entry marked current is passed to Core as the current crew
 * state and block, and the single registered listener then gets the new list.
 */
package ru.zenrenix.www;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.CrewState;

/**
 * The crew states the taxi server offers, and the current one.
 */
public class CrewStates {
    public interface UpdateCrewStateListListener {
        void update(ArrayList<CrewState> crewStates);
    }

    private static ArrayList<CrewState> crewStates = new ArrayList<>();
    private static UpdateCrewStateListListener listener;

    /**
     * A new listener gets the current list at once.
     */
    public static void setUpdateCrewStateListListener(UpdateCrewStateListListener updateListener) {
        listener = updateListener;
        if (listener != null) listener.update(crewStates);
    }

    public static void sendCrewState(int id) {
        Network.getInstance().sendCrewState(id);
    }

    /**
     * From the server's "crewStates" list and its "currentState" id.
     */
    public static void update(JsonObject message) {
        ArrayList<CrewState> states = new ArrayList<>();
        // An entry counts as current when its id equals this number; if none does, Core keeps the
        // crew state it had.
        int current = message.get("currentState").getAsInt();
        for (JsonElement element : message.getAsJsonArray("crewStates")) {
            JsonObject item = element.getAsJsonObject();
            CrewState state = new CrewState(item.get("id").getAsInt(), item.get("name").getAsString(), item.get("blocked").getAsBoolean(),
                    item.get("id").getAsInt() == current);
            states.add(state);
            // Should two entries share the current id, each call overwrites the one before, so the
            // last one wins.
            if (state.current) Core.setCurrentCrewState(state.name, state.blocked);
        }
        // The new list replaces the old one, so lists handed out before stay unchanged.
        crewStates = states;
        if (listener != null) listener.update(crewStates);
    }
}
