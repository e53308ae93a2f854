/*
 * Declares a callback taking a success flag, status code and result object.
 */
package com.garvavia.gamebershipapp.server;

public interface ServerCommand {

    void execute(Boolean success,int statusCode, Object object);
}
