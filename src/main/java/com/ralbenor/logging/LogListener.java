package com.ralbenor.logging;

/**
 * A listener hooked to a {@link Logger Logger} will have its {@link #log(String) log} method called
 * by the <TT>Logger</TT> with a new log message every time it arrives.
 * When a <TT>Logger</TT> generates log messages, it distributes them to all listeners passively.
 * This is very different from the normal case in which you, as a client, actively go for logs.
 */
public interface LogListener {


    /**
     * Receives the given log.  This method will be called by a {@link Logger Logger}
     * every time a new log arrives.
     * @param log  log message received.
     */
    void log(String log);


}
