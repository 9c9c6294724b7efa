package com.siemens.configapp.activity.details.fragments;

import com.siemens.configapp.activity.details.command.CommandEvent;

/**
 * What DetailActivity tells its pages: the end of each box command, and a chosen firmware file.
 */
public interface FragmentListener {

    void onRequestFinished(CommandEvent event, String action, Object result);

    /**
     * A file was chosen; url is null for a local file.
     */
    void setFileInfo(String filePath, String fileName, String url);
}
