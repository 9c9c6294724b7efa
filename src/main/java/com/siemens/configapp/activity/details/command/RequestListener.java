package com.siemens.configapp.activity.details.command;

/**
 * Receives the course of one box command. action is the command's name, e.g. "getSyCfg".
 */
public interface RequestListener {

    /**
     * The command has started to go out to the box.
     */
    void onRequestStarted(CommandEvent event, String action);

    /**
     * The command has ended. result is the box's JSON answer as a String, or null when the box
     * answered without data or did not answer in time.
     */
    void onRequestFinished(CommandEvent event, String action, Object result);

    /**
     * Step current of max of a command that reports its progress.
     */
    void onRequestProgress(CommandEvent event, String action, int current, int max);
}
