/*
 * Serializable per-image record that FilterLauncher sends to the filter screen.
 */
package com.talletor.lib.imagepicker.core;

import java.io.Serializable;

public class FilterItemBean implements Serializable {
    public String originPath; // 原图地址,相册本地的从这里读
    public String newLocalPath; // 保存到本地地址
    public String filterId; //当前滤镜ID
    public String name; // 为滤镜后的名字
}
