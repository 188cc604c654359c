/*
 * Declares an empty final class with no fields or methods.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

public final /* synthetic */ class AppLoginSession$$ExternalSyntheticBackport0 {
}
