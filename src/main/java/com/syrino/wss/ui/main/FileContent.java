/*
 * Holds a media file's full path and bare name; Serializable lets lists of it go into intent
 * extras, and Gson stores it in preferences.
 */
package com.syrino.wss.ui.main;

import java.io.Serializable;

public class FileContent implements Serializable {

    private String pathOfImage, nameOfImage;

    public FileContent(String pathOfImage, String nameOfImage) {
        this.pathOfImage = pathOfImage;
        this.nameOfImage = nameOfImage;
    }

    public String getPathOfImage() {
        return pathOfImage;
    }

    public String getNameOfImage() {
        return nameOfImage;
    }


}
