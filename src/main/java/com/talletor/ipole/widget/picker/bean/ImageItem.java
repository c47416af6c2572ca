package com.talletor.ipole.widget.picker.bean;

import java.io.Serializable;

/**
 * One picked or listed image. Two items are the same image when their paths are equal.
 */
public class ImageItem implements Serializable {
    public String name;
    public String path;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageItem && path != null && path.equals(((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
