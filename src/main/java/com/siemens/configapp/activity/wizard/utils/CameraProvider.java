/*
 * FileProvider whose shareable paths come from the camera_provider_files XML resource.
 */
package com.siemens.configapp.activity.wizard.utils;

import androidx.core.content.FileProvider;

import com.siemens.configapp.R;

public class CameraProvider extends FileProvider {
    public CameraProvider(){
        super(R.xml.camera_provider_files);
    }
}
