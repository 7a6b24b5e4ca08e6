/*
 * Extends IRequest, so besides its own setLocation, show and close, a view plug-in is also driven
 * by the session's events and the activity's lifecycle.
 */
package com.zalvovan.plugin;

import com.zalvovan.UIView;

/**
 * A plug-in that shows a view at a location, reporting through the listener of the SDK's views
 * (UIView.UIViewListener, which is net.zalvovan.UiView.ShowViewListener).
 */
public interface IUIView extends IRequest {
    void setLocation(int location, int pixel);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
