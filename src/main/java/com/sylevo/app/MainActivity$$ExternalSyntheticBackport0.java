package com.sylevo.app;

/**
 * Declares no members, so it adds no behavior.
 */
public final class MainActivity$$ExternalSyntheticBackport0 {
}
