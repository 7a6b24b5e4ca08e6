package com.zalvovan;

import net.zalvovan.UiView;

/**
 * The newer generation's name for the SDK's views.
 */
public class UIView {
    /**
     * The listener of a view: net.zalvovan.UiView.ShowViewListener (opened, closed, failed,
     * rewarded) under the name the newer files use, so either view takes it.
     */
    public interface UIViewListener extends UiView.ShowViewListener {
    }
}
