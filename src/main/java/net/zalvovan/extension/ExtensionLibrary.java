/*
 * The contract for add-on libraries. onSignIn is the only hook, and it receives a context wrapper
 * rather than a Context.
 */
package net.zalvovan.extension;

/**
 * A library the game lists in a res/xml file whose name contains "nmextensionlibrary"; the session
 * creates it by its class name (so it needs a public no-argument constructor) and tells it of every
 * sign-in.
 */
public interface ExtensionLibrary {
    void onSignIn(ExtensionLibraryContext context);
}
