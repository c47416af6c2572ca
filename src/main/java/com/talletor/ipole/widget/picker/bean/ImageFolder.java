package com.talletor.ipole.widget.picker.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A directory of the media store with its images, newest first. The first image is the cover.
 */
public class ImageFolder implements Serializable {
    public String name;
    public String path;
    public ArrayList<ImageItem> images = new ArrayList<>();
}
