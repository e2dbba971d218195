package com.fenvetra;

import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;

/**
 * The agent's command listener, added to each MongoClient the application builds. It does nothing
 * itself: the agent's interceptor is woven into commandStarted.
 */
public class AppDynamicsMongoDBEventListener implements CommandListener {

    @Override
    public void commandStarted(CommandStartedEvent event) {
    }
}
