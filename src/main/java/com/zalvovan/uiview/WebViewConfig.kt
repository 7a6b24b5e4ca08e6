/*
 * Collects optional view settings in a builder whose fields stay null until set. WebView merges a
 * config registered with setConfig over the contents' default config through over, where each set
 * field wins and the user agents are joined. toValue then turns the result into a Value, filling
 * every field still unset with its fixed default.
 */
package com.zalvovan.uiview

import com.zalvovan.base.PlatformDetails

/**
 * How WebView shows a contents: each setter returns the config, and what is not set comes from
 * the contents' default config, then from the defaults of Value. WebView.setConfig sets one for
 * every contents of a class.
 */
class WebViewConfig {
    /**
     * Null means not set, so over can fall back to the base and toValue to its default.
     */
    private var useTitleBar: Boolean? = null
    private var useControllerBar: Boolean? = null
    private var useProgressBar: Boolean? = null
    private var useNotShowToday: Boolean? = null
    private var useDim: Boolean? = null
    private var useFloatingBackButton: Boolean? = null
    private var useGMC2StrokeColor: Boolean? = null
    /**
     * Kept in the order added; toValue joins them into one user-agent suffix.
     */
    private val userAgents = ArrayList<String>()

    fun useTitleBar(use: Boolean): WebViewConfig = apply { useTitleBar = use }

    fun useControllerBar(use: Boolean): WebViewConfig = apply { useControllerBar = use }

    fun useProgressBar(use: Boolean): WebViewConfig = apply { useProgressBar = use }

    fun useNotShowToday(use: Boolean): WebViewConfig = apply { useNotShowToday = use }

    fun useDim(use: Boolean): WebViewConfig = apply { useDim = use }

    fun useFloatingBackButton(use: Boolean): WebViewConfig = apply { useFloatingBackButton = use }

    /** The frame takes the stroke color of the GMC2 constant webViewStrokeColor. */
    fun byGMC2StrokeColor(): WebViewConfig = apply { useGMC2StrokeColor = true }

    /** Appended to the web view's user agent, after a space. */
    fun addUserAgent(userAgent: String): WebViewConfig = apply { userAgents.add(userAgent) }

    /**
     * This config over the given one: what this one sets wins, the user agents of both are kept.
     */
    internal fun over(base: WebViewConfig): WebViewConfig {
        val merged = WebViewConfig()
        // Each field keeps this config's value when set, else the base's; neither input is
        // changed.
        merged.useTitleBar = useTitleBar ?: base.useTitleBar
        merged.useControllerBar = useControllerBar ?: base.useControllerBar
        merged.useProgressBar = useProgressBar ?: base.useProgressBar
        merged.useNotShowToday = useNotShowToday ?: base.useNotShowToday
        merged.useDim = useDim ?: base.useDim
        merged.useFloatingBackButton = useFloatingBackButton ?: base.useFloatingBackButton
        merged.useGMC2StrokeColor = useGMC2StrokeColor ?: base.useGMC2StrokeColor
        merged.userAgents.addAll(base.userAgents)
        // Base agents come first, then this config's new ones: base ["A","B"] and this ["B","C"]
        // give ["A","B","C"].
        merged.userAgents.addAll(userAgents.filter { it !in base.userAgents })
        return merged
    }

    internal fun toValue(): Value {
        // Unset fields default to title bar and progress bar on and everything else off.
        // strokeColor is read only when byGMC2StrokeColor was called on this config or its base.
        // ["A","B","C"] joins to "A B C".
        return Value(
            useTitleBar = useTitleBar ?: true,
            useControllerBar = useControllerBar ?: false,
            useProgressBar = useProgressBar ?: true,
            useNotShowToday = useNotShowToday ?: false,
            useDim = useDim ?: false,
            useFloatingBackButton = useFloatingBackButton ?: false,
            strokeColor = if (useGMC2StrokeColor == true) PlatformDetails.get("webViewStrokeColor") else null,
            userAgent = userAgents.joinToString(" ")
        )
    }

    /**
     * The settings a shown view uses, fixed when it is shown.
     */
    class Value internal constructor(
        val useTitleBar: Boolean,
        val useControllerBar: Boolean,
        val useProgressBar: Boolean,
        val useNotShowToday: Boolean,
        val useDim: Boolean,
        val useFloatingBackButton: Boolean,
        val strokeColor: String?,
        val userAgent: String
    )
}
