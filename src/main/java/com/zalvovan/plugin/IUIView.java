package com.zalvovan.plugin;

import net.zalvovan.UiView;

/**
 * A plug-in that shows a view at a location, reporting through the listener of the SDK's views.
 */
public interface IUIView extends IRequest {
    void setLocation(int location, int pixel);

    void show(int location, UiView.ShowViewListener listener);

    void close();
}
